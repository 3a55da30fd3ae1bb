package com.selvolix.weighingscale.ui.settings

import com.selvolix.weighingscale.data.model.ReceiptTemplate

// Resolves the lazy-list content type for the item at the given index.
private class ReceiptTemplateListItemType(
    private val contentType: (ReceiptTemplate) -> Any?,
    private val items: List<ReceiptTemplate>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if index is outside the list captured at construction. The
     * index must come from this same list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
