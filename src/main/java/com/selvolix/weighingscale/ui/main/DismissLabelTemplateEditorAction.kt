/*
 * Adapts the view model's label template editor dismissal into a plain no-argument callback.
 */
package com.selvolix.weighingscale.ui.main

internal class DismissLabelTemplateEditorAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissLabelTemplateEditor()
    }
}
