/*
 * Takes a label template and hands it to the view model's selectLabelTemplate, adding no logic of
 * its own.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.LabelTemplate

class SelectLabelTemplateHandler(
    private val viewModel: MainViewModel
) : (LabelTemplate) -> Unit {
    override fun invoke(template: LabelTemplate) {
        viewModel.selectLabelTemplate(template)
    }
}
