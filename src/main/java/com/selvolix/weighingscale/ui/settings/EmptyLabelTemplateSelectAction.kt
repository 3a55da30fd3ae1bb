/*
 * Singleton LabelTemplate callback that ignores its argument; invoking it has no effect.
 */
package com.selvolix.weighingscale.ui.settings

import com.selvolix.weighingscale.data.model.LabelTemplate

private object EmptyLabelTemplateSelectAction : (LabelTemplate) -> Unit {
    override fun invoke(it: LabelTemplate) = Unit
}
