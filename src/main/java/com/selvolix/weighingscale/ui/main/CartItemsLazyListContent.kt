/*
 * Emits cart rows into an enclosing lazy list, newest item first, with a thin divider after each
 * row except the last one shown. Each row is built by CartItemRow, which shows the name, the
 * amount, the unit price and the line total. Taps go back to the caller's callbacks by item id,
 * and the product-edit button exists only when editing is enabled.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.data.model.CartItem
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Must be invoked from LazyListScope (e.g. inside LazyColumn { }).
 */
fun LazyListScope.CartItemsLazyListContent(
    cartItems: List<CartItem>,
    onRemoveItem: (String) -> Unit,
    onEditItem: (String) -> Unit,
    editProductEnabled: Boolean,
    onEditProduct: (CartItem) -> Unit
) {
    // Newest items first; no divider after the oldest item.
    val reversed = cartItems.asReversed()
    // Rows are keyed by item id, so ids must be unique within the cart; a null content type puts
    // every row in one reuse group.
    items(
        count = reversed.size,
        key = { index -> reversed[index].id },
        contentType = { _ -> null },
        itemContent = { index ->
            val item = reversed[index]
            CartItemRow(
                item,
                { onRemoveItem(item.id) },
                { onEditItem(item.id) },
                if (editProductEnabled) ({ onEditProduct(item) }) else null
            )
            if (item != cartItems.first()) {
                // The last row shown is cartItems.first(), since the list is reversed; for [a, b,
                // c] dividers follow c and b only.
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 2.dp),
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.surfaceVariant
                )
            }
        }
    )
}

/** 购物车行：名称、数量/重量 × 单价、小计；点击编辑，右侧删除。 */
@Composable
private fun CartItemRow(item: CartItem, onRemove: () -> Unit, onEdit: () -> Unit, onEditProduct: (() -> Unit)?) {
    // Tapping anywhere on the row edits the item; the icon buttons take their own clicks.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onEdit).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(item.product.name, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // Weighed products show weight to three decimals, e.g. 1.2 becomes 1.200kg; others
            // show a count such as ×3.
            val amount = if (item.product.isWeightedProduct) "%.3fkg".format(item.weight) else "×${item.quantity}"
            Text("$amount  ¥${"%.2f".format(item.price)}", fontSize = 12.sp, color = PosColor.ink500)
        }
        // The line total uses finalAmount rather than recomputing it from price and amount.
        Text("¥${"%.2f".format(item.finalAmount)}", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (onEditProduct != null) {
            IconButton(onClick = onEditProduct) { Icon(Icons.Default.Edit, contentDescription = "编辑商品") }
        }
        IconButton(onClick = onRemove) { Icon(Icons.Default.Delete, contentDescription = "删除", tint = PosColor.danger) }
    }
}
