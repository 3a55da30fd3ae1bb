/*
 * Callback that selects tab index 0 by writing the shared tab state.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.runtime.MutableIntState

internal class SelectFirstTab(
    private val selectedTab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedTab.intValue = 0
    }
}
