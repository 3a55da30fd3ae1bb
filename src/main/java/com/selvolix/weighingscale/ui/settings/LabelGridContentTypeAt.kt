/*
 * Turns a list index into the content type of the label template at that index, for lazy-list APIs
 * that pass positions.
 */
package com.selvolix.weighingscale.ui.settings

import com.selvolix.weighingscale.data.model.LabelTemplate

private class LabelGridContentTypeAt(
	private val contentType: (LabelTemplate) -> Any?,
	private val items: List<LabelTemplate>,
) : (Int) -> Any? {
	override fun invoke(p1: Int): Any? = contentType(items[p1])
}
