/*
 * Stores the chosen side navigation item and turns product-manage mode on in the view model only
 * for PRODUCT_MANAGE, off otherwise.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

import com.selvolix.weighingscale.ui.components.SideNavItem

internal class SideNavSelectionHandler(
    private val viewModel: MainViewModel,
    private val selectedNavItem: MutableState<SideNavItem>
) : Function1<SideNavItem, Unit> {
    override fun invoke(item: SideNavItem) {
        selectedNavItem.value = item
        viewModel.setProductManageMode(item == SideNavItem.PRODUCT_MANAGE)
    }
}
