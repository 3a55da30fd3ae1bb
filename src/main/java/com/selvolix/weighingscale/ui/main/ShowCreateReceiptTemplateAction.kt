/*
 * No-argument callback that forwards to the view model's showCreateReceiptTemplate method.
 */
package com.selvolix.weighingscale.ui.main

class ShowCreateReceiptTemplateAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showCreateReceiptTemplate()
    }
}
