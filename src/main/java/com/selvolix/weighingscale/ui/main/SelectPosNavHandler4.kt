/*
 * Same as the other SelectPosNav handlers: it sets the selected navigation item to SideNavItem.POS
 * on every call.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

import com.selvolix.weighingscale.ui.components.SideNavItem

class SelectPosNavHandler4(private val selectedNavItem: MutableState<SideNavItem>) : () -> Unit {
    override fun invoke() { selectedNavItem.value = SideNavItem.POS }
}
