/*
 * Builds the label card for one lazy-list cell. The index selects a template from the list, and
 * each card callback is bound to that template, so the handlers get the template instead of an
 * index.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvolix.weighingscale.data.model.LabelTemplate

class LabelGridItem(
	private val items: List<LabelTemplate>,
	private val currentId: String,
	val onSelect: (LabelTemplate) -> Unit,
	val onPreview: (LabelTemplate) -> Unit,
	val onToggleDirection: (LabelTemplate) -> Unit,
	val onEdit: (LabelTemplate) -> Unit,
	val onDelete: (LabelTemplate) -> Unit,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, i: Int) {
		val item = items[i]
		LabelCard(
			template = item,
			isSelected = currentId == item.id,
			onSelect = { onSelect(item) },
			onPreview = { onPreview(item) },
			onToggleDirection = { onToggleDirection(item) },
			onEdit = { onEdit(item) },
			onDelete = { onDelete(item) },
		)
	}
}
