/*
 * Draws one product tile for the checkout grid. combinedClickable sends a tap and a long press to
 * separate callbacks, and it needs the experimental foundation opt-in. The image is composed only
 * for a non-blank imageUrl. Coil's SubcomposeAsyncImage then shows shared placeholder composables
 * while loading and on failure. The name, the current price per unit and, for weighted products, a
 * tag follow below.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosElevation
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 收银页商品卡片：图片（有则显示）、名称、售价/单位；点击选中，长按看详情。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ProductCard(product: Product, onClick: () -> Unit, onLongClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(PosRadius.md))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = RoundedCornerShape(PosRadius.md),
        colors = CardDefaults.cardColors(containerColor = PosColor.white),
        elevation = CardDefaults.cardElevation(PosElevation.card)
    ) {
        // With a blank imageUrl the card holds only the text block, so cards in one grid can
        // differ in height.
        if (product.imageUrl.isNotBlank()) {
            SubcomposeAsyncImage(
                model = product.imageUrl,
                contentDescription = product.name,
                contentScale = ContentScale.Crop,
                loading = ComposableSingletonsProductGrid.loadingPlaceholder,
                error = ComposableSingletonsProductGrid.errorPlaceholder,
                modifier = Modifier.fillMaxWidth().aspectRatio(1.6f)
            )
        }
        Column(Modifier.padding(PosSpace.sm)) {
            // Long names wrap to at most two lines and end in an ellipsis.
            Text(product.name, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = PosColor.ink900, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Uses currentPrice with two decimals, so 12.5 shows as "¥12.50".
                Text("¥%.2f".format(product.currentPrice), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = PosColor.danger)
                // The unit text is shown for every product, weighted or not.
                Text("/${product.unit}", fontSize = 12.sp, color = PosColor.ink500)
                if (product.isWeightedProduct) PosTag("称重", PosColor.brand, Modifier.padding(start = PosSpace.xs))
            }
        }
    }
}
