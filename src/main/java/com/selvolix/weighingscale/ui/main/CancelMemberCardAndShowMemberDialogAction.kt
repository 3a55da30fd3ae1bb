/*
 * Bundles two view-model calls into one no-argument callback: cancelMemberCardPayment always runs
 * first, then showMemberDialog.
 */
package com.selvolix.weighingscale.ui.main

internal class CancelMemberCardAndShowMemberDialogAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cancelMemberCardPayment()
        viewModel.showMemberDialog()
    }
}
