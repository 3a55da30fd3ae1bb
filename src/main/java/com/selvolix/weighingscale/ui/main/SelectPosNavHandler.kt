/*
 * Each call sets the shared side-navigation selection to SideNavItem.POS, whatever item was
 * selected before.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

import com.selvolix.weighingscale.ui.components.SideNavItem

class SelectPosNavHandler(private val selectedNavItem: MutableState<SideNavItem>) : () -> Unit {
    override fun invoke() { selectedNavItem.value = SideNavItem.POS }
}
