package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.data.model.CartItem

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
    // Rows are keyed by item id, so ids must be unique within the list. Compose rejects duplicate
    // keys.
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
                // The oldest item renders last, so it gets no divider. first() cannot throw here,
                // because an empty list produces no rows.
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 2.dp),
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.surfaceVariant
                )
            }
        }
    )
}
