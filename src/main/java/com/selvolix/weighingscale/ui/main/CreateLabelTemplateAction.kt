/*
 * Wraps the view model's create-label-template request as a no-argument callback.
 */
package com.selvolix.weighingscale.ui.main

internal class CreateLabelTemplateAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showCreateLabelTemplate()
    }
}
