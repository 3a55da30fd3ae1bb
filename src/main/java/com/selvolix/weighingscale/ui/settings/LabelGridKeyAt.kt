/*
 * Turns a list index into the key of the label template at that index.
 */
package com.selvolix.weighingscale.ui.settings

import com.selvolix.weighingscale.data.model.LabelTemplate

private class LabelGridKeyAt(
	private val key: (LabelTemplate) -> Any?,
	private val items: List<LabelTemplate>,
) : (Int) -> Any? {
	override fun invoke(p1: Int): Any? = key(items[p1])
}
