/*
 * No-argument callback that forwards to the view model's hideTemplateManagement method.
 */
package com.selvolix.weighingscale.ui.main

class HideTemplateManagementAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.hideTemplateManagement()
    }
}
