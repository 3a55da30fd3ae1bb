/*
 * Callback that starts the separate exchange payment by calling the view model's
 * startExchangePayment.
 */
package com.selvolix.weighingscale.ui.main

// ── 单独收款换购 ──────────────────────────────────────────────────────
private class StartExchangePayment(
    val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startExchangePayment()
    }
}
