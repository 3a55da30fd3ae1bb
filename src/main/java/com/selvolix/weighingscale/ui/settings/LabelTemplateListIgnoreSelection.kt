/*
 * A selection callback for label template lists that ignores the template it receives.
 */
package com.selvolix.weighingscale.ui.settings

import com.selvolix.weighingscale.data.model.LabelTemplate

private object LabelTemplateListIgnoreSelection : (LabelTemplate) -> Unit {
	override fun invoke(it: LabelTemplate) = Unit
}
