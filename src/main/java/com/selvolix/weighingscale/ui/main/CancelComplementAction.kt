/*
 * Adapts MainViewModel.cancelComplement into a no-argument callback that forwards each invocation.
 */
package com.selvolix.weighingscale.ui.main

internal class CancelComplementAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cancelComplement()
    }
}
