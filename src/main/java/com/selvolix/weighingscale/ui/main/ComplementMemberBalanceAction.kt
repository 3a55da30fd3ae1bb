/*
 * Adapts MainViewModel.complementMemberBalance into a no-argument callback that forwards each
 * invocation directly.
 */
package com.selvolix.weighingscale.ui.main

internal class ComplementMemberBalanceAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.complementMemberBalance()
    }
}
