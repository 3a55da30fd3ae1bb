/*
 * Wraps the six-row discount breakdown in a titled RepCard so it fits one lazy-list item, passing
 * values through unchanged.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PromotionDiscountDetailItem(
    orderDisc: Double,
    promoDisc: Double,
    memberDisc: Double,
    couponDisc: Double,
    itemDisc: Double,
    rounding: Double,
) {
    RepCard("各类优惠明细") {
        PromotionDiscountDetailContent(
            orderDisc, promoDisc, memberDisc, couponDisc, itemDisc, rounding,
        )
    }
}
