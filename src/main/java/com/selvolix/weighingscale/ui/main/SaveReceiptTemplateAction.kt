/*
 * Wraps the view model's receipt template save as a one-argument callback, passing the template
 * through unchanged.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.ReceiptTemplate

internal class SaveReceiptTemplateAction(
    private val viewModel: MainViewModel
) : (com.selvolix.weighingscale.data.model.ReceiptTemplate) -> Unit {
    override fun invoke(template: ReceiptTemplate) {
        viewModel.saveReceiptTemplate(template)
    }
}
