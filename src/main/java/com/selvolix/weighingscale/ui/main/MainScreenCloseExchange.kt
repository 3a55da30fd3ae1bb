/*
 * Callable that passes closing the exchange dialog on to the view model.
 */
package com.selvolix.weighingscale.ui.main

internal class MainScreenCloseExchange(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onCloseExchangeDialog()
    }
}
