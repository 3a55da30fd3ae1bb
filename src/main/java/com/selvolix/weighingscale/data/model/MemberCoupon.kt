/*
 * Models a coupon issued to a member and works out how much it takes off an order.
 * calculateDiscount calls isValid to check the status and the time window, then checks the minimum
 * spend and product scope, computes the amount by coupon type and caps it. getStatusText reuses
 * isValid and getRemainingDays to build its label.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * 会员优惠券
 */
data class MemberCoupon(
    val id: String = UUID.randomUUID().toString(),
    val couponId: String = "",           // 关联的优惠券模板ID
    val memberId: String = "",           // 会员ID
    val code: String = "",               // 优惠券编码
    val name: String = "",               // 优惠券名称
    val type: CouponType = CouponType.DISCOUNT,
    val value: Double = 0.0,
    val minAmount: Double = 0.0,
    val maxDiscount: Double = 0.0,
    val applicableProducts: List<String> = emptyList(),
    val applicableCategories: List<String> = emptyList(),
    val validFrom: Long = 0L,            // 有效期开始
    val validTo: Long = 0L,              // 有效期结束
    val status: MemberCouponStatus = MemberCouponStatus.UNUSED,
    val orderId: String? = null,         // 使用的订单ID
    val usedAt: Long? = null,            // 使用时间
    val source: CouponSource = CouponSource.SYSTEM,
    val distributedBy: String = "",      // 发放人
    val distributedAt: Long = System.currentTimeMillis(),
    val note: String = "",
    val cancelReason: String = ""        // 作废原因
) {
    /**
     * 计算优惠金额
     */
    fun calculateDiscount(orderAmount: Double, orderProducts: List<String>): Double {
        // 检查有效期
        if (!isValid()) return 0.0

        // 检查最低消费
        if (orderAmount < minAmount) return 0.0

        // 检查适用商品
        if (applicableProducts.isNotEmpty() || applicableCategories.isNotEmpty()) {
            val applicable = orderProducts.any { product ->
                // 订单商品不带分类信息，分类匹配始终不成立
                product in applicableProducts || applicableCategories.any { false }
            }
            if (!applicable && applicableProducts.isNotEmpty()) return 0.0
        }

        val discount = when (type) {
            CouponType.CASH -> value
            // value is read as a tenths rate: value 8 on an order of 100 gives 100 × (1 − 0.8) =
            // 20 off, and any value above 10 gives 0.
            CouponType.DISCOUNT -> orderAmount * (1 - value / 10).coerceAtLeast(0.0)
            CouponType.GIFT -> 0.0 // 赠品优惠券需要特殊处理
        }

        // A maxDiscount of 0 or less means no cap; a discount of 20 with maxDiscount 15 returns
        // 15.
        return if (maxDiscount > 0 && discount > maxDiscount) maxDiscount else discount
    }

    /**
     * 是否有效
     */
    fun isValid(): Boolean {
        val now = System.currentTimeMillis()
        // Both bounds are inclusive epoch milliseconds, so with the default validTo of 0 the
        // coupon is never valid.
        return status == MemberCouponStatus.UNUSED && now >= validFrom && now <= validTo
    }

    /**
     * 剩余天数
     */
    fun getRemainingDays(): Int {
        val remaining = validTo - System.currentTimeMillis()
        // Integer division rounds down to whole days: 36 hours left gives 1, and under 24 hours
        // gives 0.
        return if (remaining > 0) (remaining / (24 * 60 * 60 * 1000)).toInt() else 0
    }

    /**
     * 状态文本
     */
    fun getStatusText(): String {
        return when (status) {
            // An unused coupon that fails isValid is labelled expired once validTo has passed, and
            // otherwise not yet in effect.
            MemberCouponStatus.UNUSED -> if (isValid()) "未使用 (剩余${getRemainingDays()}天)" else if (System.currentTimeMillis() > validTo) "已过期" else "未生效"
            MemberCouponStatus.USED -> "已使用"
            MemberCouponStatus.EXPIRED -> "已过期"
            MemberCouponStatus.CANCELLED -> "已作废"
        }
    }
}
