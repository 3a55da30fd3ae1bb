package com.selvolix.weighingscale.data.service

/**
 * 导购购物车费用计算的营销结果。
 * EMPTY = 无任何营销被触发。
 *
 * @param itemPromotions 每条 item 的优惠信息
 * @param totalDiscount 全单优惠总额
 * @param gifts 赠品 line
 * @param giftCost 赠品成本
 * @param pointsMultiplier 积分倍率
 * @param appliedNames 该单生效的活动名
 */
data class PromotionOutcome(
    val itemPromotions: List<ItemPromotion> = emptyList(),
    val totalDiscount: Double = 0.0,
    val gifts: List<GiftLine> = emptyList(),
    val giftCost: Double = 0.0,
    val pointsMultiplier: Double = 1.0,
    val appliedNames: List<String> = emptyList()
) {
    /** 是否真有营销生效（EMPTY = 否） */
    val hasPromotion: Boolean
        get() = totalDiscount > 0.0001 || gifts.isNotEmpty() || pointsMultiplier > 1.0

    /** 查某 cartItemId 的优惠金额（无则 0.00） */
    fun discountOf(cartItemId: String): Double =
        money(itemPromotions.filter { it.cartItemId == cartItemId }.sumOf { it.discount })

    /** 查某 cartItemId 的 ItemPromotion（无则 null） */
    fun promotionOf(cartItemId: String): ItemPromotion? =
        itemPromotions.find { it.cartItemId == cartItemId }

    /** 营销摘要文案 */
    fun summaryText(): String = when {
        // Blank only when no names were given and hasPromotion is false; a total discount of
        // 0.0001 or less counts as none.
        appliedNames.isEmpty() && !hasPromotion -> ""
        // A discount, gifts or a multiplier above 1.0 can apply with no names, so a generic label
        // is shown.
        appliedNames.isEmpty() -> "促销优惠"
        else -> appliedNames.joinToString("、")
    }

    companion object {
        val EMPTY = PromotionOutcome()
    }
}
