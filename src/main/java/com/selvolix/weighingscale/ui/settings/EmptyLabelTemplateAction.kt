/*
 * Singleton LabelTemplate callback that ignores its argument and does nothing.
 */
package com.selvolix.weighingscale.ui.settings

import com.selvolix.weighingscale.data.model.LabelTemplate

private object EmptyLabelTemplateAction : (LabelTemplate) -> Unit {
    override fun invoke(it: LabelTemplate) = Unit
}
