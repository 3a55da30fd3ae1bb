/*
 * Adapts MainViewModel.loadMixedPaymentCoupons into a no-argument callback that forwards each
 * invocation directly.
 */
package com.selvolix.weighingscale.ui.main

internal class LoadMixedPaymentCouponsAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.loadMixedPaymentCoupons()
    }
}
