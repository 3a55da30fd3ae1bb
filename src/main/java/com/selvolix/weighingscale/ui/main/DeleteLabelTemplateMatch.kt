/*
 * Predicate that is true for any label template whose id equals the captured template's id.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.LabelTemplate

internal class DeleteLabelTemplateMatch(private val template: LabelTemplate) : (LabelTemplate) -> Boolean {
    override fun invoke(it: LabelTemplate) = it.id == template.id
}
