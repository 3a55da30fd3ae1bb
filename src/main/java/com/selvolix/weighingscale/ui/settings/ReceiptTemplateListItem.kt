/*
 * Renders one receipt-template row of a lazy list, looked up by index in items. Each per-template
 * callback is wrapped so the row's parameterless handlers pass that row's template along.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvolix.weighingscale.data.model.ReceiptTemplate

internal class ReceiptTemplateListItem(
    private val items: List<ReceiptTemplate>,
    private val currentTemplate: ReceiptTemplate?,
    private val onSelect: (ReceiptTemplate) -> Unit,
    private val onPreview: (ReceiptTemplate) -> Unit,
    private val onEdit: (ReceiptTemplate) -> Unit,
    private val onDelete: (ReceiptTemplate) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val template = items[index]
        // Rows are matched to the current template by id, so a null currentTemplate leaves every
        // row unselected.
        ReceiptTemplateItem(
            template = template,
            isSelected = currentTemplate?.id == template.id,
            onSelect = { onSelect(template) },
            onPreview = { onPreview(template) },
            onEdit = { onEdit(template) },
            onDelete = { onDelete(template) },
        )
    }
}
