/*
 * No-arg callback that forwards to the view model's showAddProductDialog.
 */
package com.selvolix.weighingscale.ui.main

private class ShowAddProductDialog(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.showAddProductDialog()
}
