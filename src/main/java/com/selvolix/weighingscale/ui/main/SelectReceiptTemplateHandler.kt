/*
 * Takes a receipt template and hands it to the view model's selectReceiptTemplate, adding no logic
 * of its own.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.ReceiptTemplate

class SelectReceiptTemplateHandler(
    private val viewModel: MainViewModel
) : (ReceiptTemplate) -> Unit {
    override fun invoke(template: ReceiptTemplate) {
        viewModel.selectReceiptTemplate(template)
    }
}
