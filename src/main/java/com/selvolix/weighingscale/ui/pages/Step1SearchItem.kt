/*
 * Renders one search result as a clickable product card. The product is picked from items by
 * index. The card is highlighted with success colours and a darker border when its id matches the
 * selected product's id.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.theme.PosColor

internal class Step1SearchItem(
    private val items: List<Product>,
    private val onSelect: (Product) -> Unit,
    private val selected: Product?,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list's items(count) call, so it must stay below items.size
        // or this lookup throws.
        val product = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp)
                .clickable(onClick = remember(onSelect, product) { { onSelect(product) } }),
            colors = CardDefaults.cardColors(
                containerColor = if (selected?.id == product.id) PosColor.successSoft
                else PosColor.bg100,
            ),
            border = androidx.compose.foundation.BorderStroke(
                1.dp,
                if (selected?.id == product.id) PosColor.successDark else PosColor.line200,
            ),
        ) { ProductCardContent(product) }
    }
}
