/*
 * Adapts MainViewModel.voucherComplementWithBalance into a no-argument callback that forwards each
 * invocation directly.
 */
package com.selvolix.weighingscale.ui.main

internal class VoucherComplementWithBalanceAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.voucherComplementWithBalance()
    }
}
