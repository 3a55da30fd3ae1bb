/*
 * Renders the product at a grid index as a ProductCard, binding the stored click and long-click
 * callbacks to that product.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.selvolix.weighingscale.data.model.Product

class ProductGridItemContent(
    private val items: List<Product>,
    private val onProductClick: (Product) -> Unit,
    private val onProductLongClick: (Product) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be in 0 until items.size, or this list lookup throws.
        val product = items[index]
        ProductCard(
            product = product,
            onClick = { onProductClick(product) },
            onLongClick = { onProductLongClick(product) },
        )
    }
}
