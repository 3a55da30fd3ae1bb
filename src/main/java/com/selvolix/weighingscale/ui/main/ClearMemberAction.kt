/*
 * No-argument callback that forwards to the view model's clearMember method.
 */
package com.selvolix.weighingscale.ui.main

class ClearMemberAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearMember()
    }
}
