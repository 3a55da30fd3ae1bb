/*
 * Forwards a label template to the view model's save operation as a one-argument callback.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.LabelTemplate

internal class SaveLabelTemplateAction(
    private val viewModel: MainViewModel
) : (LabelTemplate) -> Unit {
    override fun invoke(template: LabelTemplate) {
        viewModel.saveLabelTemplate(template)
    }
}
