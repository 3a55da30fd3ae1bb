/*
 * No-argument callback that forwards to the view model's dismissAiRecognizeDialog method.
 */
package com.selvolix.weighingscale.ui.main

class DismissAiRecognizeDialogAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissAiRecognizeDialog()
    }
}
