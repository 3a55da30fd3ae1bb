/*
 * Draws one row of the lazy category list by index, with edit passing the whole category and
 * delete passing only its id.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvolix.weighingscale.data.model.ProductCategory

private class CategoryManagementItems(
    private val filteredCategories: List<ProductCategory>,
    private val onEditCategory: (ProductCategory) -> Unit,
    private val onDeleteCategory: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within filteredCategories, or the lookup throws
        // IndexOutOfBoundsException.
        val category = filteredCategories[index]
        // Keying remember on the callback and the category rebuilds a click lambda only when one
        // of them changes, so recomposition reuses the same lambda.
        val onEditClick = remember(onEditCategory, category) { { onEditCategory(category) } }
        val onDeleteClick = remember(onDeleteCategory, category) { { onDeleteCategory(category.id) } }
        CategoryListItem(category = category, onEdit = onEditClick, onDelete = onDeleteClick)
    }
}
