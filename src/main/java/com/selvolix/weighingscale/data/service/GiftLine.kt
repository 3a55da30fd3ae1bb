package com.selvolix.weighingscale.data.service

/** A free gift line granted by a promotion. */
data class GiftLine(
    val promotionId: String,
    val promotionName: String,
    val productId: String,
    val productName: String,
    val quantity: Int,
    val unitCost: Double,
) {
    /**
     * Recomputed on every read; e.g. unitCost 2.5 × quantity 4 gives money(10.0).
     */
    val totalCost: Double get() = money(unitCost * quantity)
}
