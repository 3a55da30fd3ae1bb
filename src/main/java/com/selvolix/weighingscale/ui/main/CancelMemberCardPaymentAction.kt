/*
 * Adapts MainViewModel.cancelMemberCardPayment into a no-argument callback object that forwards
 * every invocation directly.
 */
package com.selvolix.weighingscale.ui.main

internal class CancelMemberCardPaymentAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cancelMemberCardPayment()
    }
}
