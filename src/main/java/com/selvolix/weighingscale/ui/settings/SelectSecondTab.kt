/*
 * Callback that selects tab index 1 by writing the shared tab state.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.runtime.MutableIntState

internal class SelectSecondTab(
    private val selectedTab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedTab.intValue = 1
    }
}
