/*
 * Adapts MainViewModel.memberCardComplement into a no-argument callback that forwards each
 * invocation.
 */
package com.selvolix.weighingscale.ui.main

internal class MemberCardComplementAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.memberCardComplement()
    }
}
