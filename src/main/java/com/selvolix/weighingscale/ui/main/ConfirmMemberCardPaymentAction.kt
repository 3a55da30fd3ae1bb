/*
 * Adapts MainViewModel.confirmMemberCardPayment into a no-argument callback that forwards each
 * invocation directly.
 */
package com.selvolix.weighingscale.ui.main

internal class ConfirmMemberCardPaymentAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.confirmMemberCardPayment()
    }
}
