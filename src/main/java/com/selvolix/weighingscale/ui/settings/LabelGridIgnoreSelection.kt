/*
 * A selection callback that ignores the label template it receives.
 */
package com.selvolix.weighingscale.ui.settings

import com.selvolix.weighingscale.data.model.LabelTemplate

private object LabelGridIgnoreSelection : (LabelTemplate) -> Unit {
	override fun invoke(it: LabelTemplate) = Unit
}
