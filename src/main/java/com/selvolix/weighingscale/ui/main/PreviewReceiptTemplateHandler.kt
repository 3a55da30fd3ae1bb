/*
 * Takes a receipt template and hands it to the view model's previewReceiptTemplate, adding no
 * logic of its own.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.ReceiptTemplate

class PreviewReceiptTemplateHandler(
    private val viewModel: MainViewModel
) : (ReceiptTemplate) -> Unit {
    override fun invoke(template: ReceiptTemplate) {
        viewModel.previewReceiptTemplate(template)
    }
}
