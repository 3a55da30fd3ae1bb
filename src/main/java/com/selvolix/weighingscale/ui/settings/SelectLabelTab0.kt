/*
 * A click action that writes 0 into the shared selected-tab state, so every reader of that state
 * recomposes.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.runtime.MutableIntState

private class SelectLabelTab0(
	private val selectedTab: MutableIntState,
) : () -> Unit {
	override fun invoke() {
		selectedTab.value = 0
	}
}
