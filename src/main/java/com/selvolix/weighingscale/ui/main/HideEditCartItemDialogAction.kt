/*
 * No-argument callback that forwards to the view model's hideEditCartItemDialog method.
 */
package com.selvolix.weighingscale.ui.main

class HideEditCartItemDialogAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.hideEditCartItemDialog()
    }
}
