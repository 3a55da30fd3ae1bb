/*
 * Places the promotion effect summary in a titled RepCard as one lazy-list item, passing every
 * argument straight through.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selvolix.weighingscale.data.model.Order

@Composable
internal fun LazyItemScope.PromotionEffectSummaryItem(
    gross: Double,
    totalDisc: Double,
    net: Double,
    promoOrderCount: Int,
    paid: List<Order>,
) {
    RepCard("优惠效果总览") {
        PromotionEffectSummaryContent(gross, totalDisc, net, promoOrderCount, paid)
    }
}
