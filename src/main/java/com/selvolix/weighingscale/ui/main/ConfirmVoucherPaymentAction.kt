/*
 * Adapts MainViewModel.confirmVoucherPayment into a no-argument callback that forwards each
 * invocation.
 */
package com.selvolix.weighingscale.ui.main

internal class ConfirmVoucherPaymentAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.confirmVoucherPayment()
    }
}
