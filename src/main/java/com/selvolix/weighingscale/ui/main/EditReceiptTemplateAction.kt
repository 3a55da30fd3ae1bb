/*
 * Passes a chosen receipt template unchanged to the view model's edit request, shaped as a
 * one-argument function.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.ReceiptTemplate

internal class EditReceiptTemplateAction(
    private val viewModel: MainViewModel
) : (com.selvolix.weighingscale.data.model.ReceiptTemplate) -> Unit {
    override fun invoke(template: ReceiptTemplate) {
        viewModel.showEditReceiptTemplate(template)
    }
}
