/*
 * Adapts MainViewModel.closeStoreCodeDialog into a no-argument callback that forwards each
 * invocation.
 */
package com.selvolix.weighingscale.ui.main

internal class CloseStoreCodeDialogAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeStoreCodeDialog()
    }
}
