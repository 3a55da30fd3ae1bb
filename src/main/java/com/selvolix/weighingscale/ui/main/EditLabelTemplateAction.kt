/*
 * Turns the view model's edit-label-template request into a callback that takes the chosen
 * template and forwards it unchanged.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.LabelTemplate

internal class EditLabelTemplateAction(
    private val viewModel: MainViewModel
) : (LabelTemplate) -> Unit {
    override fun invoke(template: LabelTemplate) {
        viewModel.showEditLabelTemplate(template)
    }
}
