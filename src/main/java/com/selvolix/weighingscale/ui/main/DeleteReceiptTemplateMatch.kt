/*
 * Predicate that is true for any receipt template whose id equals the captured template's id.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.ReceiptTemplate

internal class DeleteReceiptTemplateMatch(private val template: ReceiptTemplate) : (ReceiptTemplate) -> Boolean {
    override fun invoke(it: ReceiptTemplate) = it.id == template.id
}
