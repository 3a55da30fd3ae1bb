/*
 * No-arg callback that forwards straight to the view model's openStockInDialog.
 */
package com.selvolix.weighingscale.ui.main

internal class OpenStockInDialog(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openStockInDialog()
}
