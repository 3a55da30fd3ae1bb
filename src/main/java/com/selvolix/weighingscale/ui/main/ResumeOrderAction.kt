/*
 * Adapts MainViewModel.resumeOrder into a one-argument callback that forwards the id unchanged.
 */
package com.selvolix.weighingscale.ui.main

internal class ResumeOrderAction(
    private val viewModel: MainViewModel,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        viewModel.resumeOrder(id)
    }
}
