/*
 * Puts the top-products statistics in a full-width card with the theme's medium corner radius,
 * shown as one lazy list item.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvolix.weighingscale.ui.theme.PosRadius

@Composable
fun LazyItemScope.SalesStatsTopProductsItem(topProducts: List<ProductSale>) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(PosRadius.md)
    ) {
        SalesStatsTopProducts(topProducts)
    }
}
