/*
 * A content-type function that returns null for every input, so all items share one type.
 */
package com.selvolix.weighingscale.ui.settings

internal object LabelGridDefaultContentType : (Any?) -> Nothing? {
	override fun invoke(p1: Any?): Nothing? = null
}
