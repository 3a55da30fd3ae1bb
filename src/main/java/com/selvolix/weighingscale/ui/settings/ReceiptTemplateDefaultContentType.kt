/*
 * A content-type function that returns null for every input, so all receipt templates share one
 * type.
 */
package com.selvolix.weighingscale.ui.settings

internal object ReceiptTemplateDefaultContentType : (Any?) -> Nothing? {
	override fun invoke(p1: Any?): Nothing? = null
}
