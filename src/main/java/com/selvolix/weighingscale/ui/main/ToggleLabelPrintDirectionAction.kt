/*
 * Callback that passes a label template unchanged to the view model's toggleLabelPrintDirection
 * call.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.LabelTemplate

internal class ToggleLabelPrintDirectionAction(
    private val viewModel: MainViewModel
) : (LabelTemplate) -> Unit {
    override fun invoke(template: LabelTemplate) {
        viewModel.toggleLabelPrintDirection(template)
    }
}
