/*
 * Takes no arguments and passes the stored category's id to onSelect, so clicking a tab selects
 * that category.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.ProductCategory

private class CategoryTabSelect(
    private val onSelect: (String) -> Unit,
    private val category: ProductCategory,
) : () -> Unit {
    override fun invoke() {
        onSelect(category.id)
    }
}
