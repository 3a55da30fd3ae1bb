/*
 * Adapts MainViewModel.voucherComplement into a no-argument callback that forwards each
 * invocation.
 */
package com.selvolix.weighingscale.ui.main

internal class VoucherComplementAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.voucherComplement()
    }
}
