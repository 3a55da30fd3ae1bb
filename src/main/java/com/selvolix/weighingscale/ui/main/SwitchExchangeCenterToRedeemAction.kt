package com.selvolix.weighingscale.ui.main

/**
 * Zero-argument callback that hands the redeem switch to the view model.
 */
class SwitchExchangeCenterToRedeemAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.switchExchangeCenterToRedeem()
    }
}
