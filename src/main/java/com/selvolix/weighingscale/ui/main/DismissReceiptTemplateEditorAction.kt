/*
 * Adapts the view model's receipt template editor dismissal into a no-argument callback.
 */
package com.selvolix.weighingscale.ui.main

internal class DismissReceiptTemplateEditorAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissReceiptTemplateEditor()
    }
}
