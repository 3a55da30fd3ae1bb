/*
 * Turns the edit form's name and sort-order text into a category for onConfirm, copying the given
 * category when one exists and building a new one otherwise.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.ProductCategory

private class CategoryEditConfirm(
    private val onConfirm: (ProductCategory) -> Unit,
    private val category: ProductCategory?,
    private val name: MutableState<String>,
    private val sortOrder: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A blank name returns without calling onConfirm.
        if (name.value.isNotBlank()) {
            // Sort-order text that fails to parse becomes 0: "12" gives 12, while "" or a value
            // past Int range gives 0.
            onConfirm(category?.copy(name = name.value, sortOrder = sortOrder.value.toIntOrNull() ?: 0)
                ?: ProductCategory(name = name.value, sortOrder = sortOrder.value.toIntOrNull() ?: 0))
        }
    }
}
