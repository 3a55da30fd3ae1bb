/*
 * No-arg callback that reloads store inventory and then the inventory logs through the view model.
 */
package com.selvolix.weighingscale.ui.main

internal class FetchInventory(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.fetchStoreInventory()
        viewModel.fetchInventoryLogs()
    }
}
