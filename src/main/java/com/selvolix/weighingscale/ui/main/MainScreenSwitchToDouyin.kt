/*
 * Callable that passes a switch request for the exchange center on to the view model.
 */
package com.selvolix.weighingscale.ui.main

internal class MainScreenSwitchToDouyin(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.switchExchangeCenterToDouyin()
    }
}
