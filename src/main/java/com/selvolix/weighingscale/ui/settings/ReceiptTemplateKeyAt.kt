/*
 * Turns a list index into the key of the receipt template at that index, for lazy-list APIs that
 * pass positions.
 */
package com.selvolix.weighingscale.ui.settings

import com.selvolix.weighingscale.data.model.ReceiptTemplate

private class ReceiptTemplateKeyAt(
	private val key: (ReceiptTemplate) -> Any?,
	private val items: List<ReceiptTemplate>,
) : (Int) -> Any? {
	override fun invoke(p1: Int): Any? = key(items[p1])
}
