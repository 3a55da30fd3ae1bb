/*
 * Composes one lazy-list entry: the product at the given index becomes a table row, followed by a
 * thin divider. The row counts as selected when the product's id is in selectedIds, and its
 * checkbox shows only in batch mode. Each callback is wrapped in a remembered lambda that binds
 * this row's product, so the same wrapper is reused until the outer callback or the product
 * changes.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.theme.PosColor

internal class IndexedItemsItem(private val items: List<Product>, private val selectedIds: Set<String>, private val batchMode: Boolean, private val onToggleSelect: (String, Boolean) -> Unit, private val onProductClick: (Product) -> Unit, private val onPrintLabel: (Product) -> Unit, private val onPromote: (Product) -> Unit) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items.
        val product = items[index]
        ProductTableRow(
            rowIndex = index,
            product = product,
            isSelected = selectedIds.contains(product.id),
            showCheckbox = batchMode,
            onToggleSelect = remember(onToggleSelect, product) {
                { v: Boolean ->
                    onToggleSelect(product.id, v)
                }
            },
            onClick = remember(onProductClick, product) {
                { onProductClick(product) }
            },
            onPrintLabel = remember(onPrintLabel, product) {
                { onPrintLabel(product) }
            },
            onPromote = remember(onPromote, product) {
                { onPromote(product) }
            }
        )
        HorizontalDivider(
            thickness = 0.5.dp,
            color = PosColor.bg100
        )
    }
}
