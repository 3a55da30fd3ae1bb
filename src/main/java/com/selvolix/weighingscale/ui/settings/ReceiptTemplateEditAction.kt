/*
 * A no-argument action that passes its stored receipt template to the edit callback when it is
 * invoked.
 */
package com.selvolix.weighingscale.ui.settings

import com.selvolix.weighingscale.data.model.ReceiptTemplate

private class ReceiptTemplateEditAction(
	private val onEdit: (ReceiptTemplate) -> Unit,
	private val template: ReceiptTemplate,
) : () -> Unit {
	override fun invoke() {
		onEdit(template)
	}
}
