/*
 * Exposes the view model's payment result dismissal as a no-argument callback.
 */
package com.selvolix.weighingscale.ui.main

internal class DismissPaymentResultAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissPaymentResult()
    }
}
