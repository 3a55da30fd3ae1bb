/*
 * No-arg callback that switches the side navigation to the AI alerts page by writing the shared
 * selected-item state.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.ui.components.SideNavItem

internal class SelectAiAlertsNav(
    private val selectedNavItemState: MutableState<SideNavItem>,
) : () -> Unit {
    override fun invoke() {
        selectedNavItemState.value = SideNavItem.AI_ALERTS
    }
}
