/*
 * Immutable record of one order line: product identity, quantity and weight, original and
 * discounted prices, cost, promotion attribution and batch dates. Profit figures are recomputed on
 * each read from finalPrice, quantity and totalCost.
 */
package com.selvolix.weighingscale.data.model

/**
 * 订单项
 */
data class OrderItem(
    val productId: String,
    val productName: String,
    val productBarcode: String,
    val category: String = "",
    val quantity: Int,
    /** 称重商品重量 */
    val weight: Double = 0.0,
    /** 原始单价 */
    val price: Double,
    val cost: Double = 0.0,
    /** 优惠金额 */
    val discountAmount: Double = 0.0,
    /** 优惠后单价 */
    val finalPrice: Double = 0.0,
    val subtotal: Double = 0.0,
    val totalCost: Double = 0.0,
    val note: String = "",
    /** 优惠后总额 */
    val finalAmount: Double = 0.0,
    /** 所属促销活动 ID */
    val promotionId: String? = null,
    /** 所属促销活动名称（展示用） */
    val promotionName: String = "",
    val promotionType: com.selvolix.weighingscale.data.model.PromotionType? = null,
    /** 本商品促销优惠总额 */
    val promotionDiscount: Double = 0.0,
    /** 批次号 */
    val batchNo: String = "",
    val productionDate: Long? = null,
    val expiryDate: Long? = null
) {
    /** 该商品总利润 = finalPrice × quantity - totalCost */
    val profit: Double get() = finalPrice * quantity - totalCost
    /** 毛利率（百分比）= profit / (finalPrice × quantity) × 100 */
    val profitRate: Double get() {
        // Revenue uses quantity, not weight. For example, finalPrice 5.0, quantity 2 and totalCost
        // 6.0 give rev 10.0, profit 4.0 and a rate of 40.0.
        val rev = finalPrice * quantity
        // Zero or negative revenue returns 0.0 instead of dividing by it.
        return if (rev > 0) profit / rev * 100 else 0.0
    }
}
