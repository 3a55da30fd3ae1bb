package com.selvolix.weighingscale.data.service

import com.selvolix.weighingscale.data.model.PromotionType

/** A promotion applied to a single cart line. */
data class ItemPromotion(
    val cartItemId: String,
    val promotionId: String,
    val promotionName: String,
    val promotionType: PromotionType,
    val discount: Double,
)
