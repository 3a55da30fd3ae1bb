/*
 * Describes a rule for trading member points for a voucher. It holds the point cost, per-day and
 * total redemption limits, and how many days the voucher stays valid. It also holds the voucher's
 * template, type, face value, minimum spend and deduction cap. Every field has a default, and a
 * new rule gets a random UUID id unless one is given. The companion holds three preset rules with
 * fixed string ids.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * 积分兑换规则
 * 定义如何使用积分兑换代金券
 */
data class PointsExchangeRule(
    val id: String = UUID.randomUUID().toString(),
    // 关联的代金券模板ID
    val couponTemplateId: String = "",
    // 代金券名称
    val couponName: String = "",
    // 需要消耗的积分数量
    val requiredPoints: Int = 0,
    // 每天可兑换的最大数量
    val maxRedeemPerDay: Int = 1,
    // 最大可兑换总数
    val maxRedeemTotal: Int = 0,
    // 代金券有效天数
    val validDays: Int = 30,
    // 是否启用
    val status: Boolean = true,
    // 优惠类型
    val couponType: CouponType = CouponType.CASH,
    // 优惠面值
    val couponValue: Double = 0.0,
    // 最低消费金额
    val couponMinAmount: Double = 0.0,
    // 最大抵扣金额
    val couponMaxDiscount: Double = 0.0
) {
    /**
     * None of the presets sets status or couponMaxDiscount, so they stay true and 0.0. Apart from
     * its id, template and name, the third rule differs from the first only in needing 600 points,
     * a 100.0 minimum spend and 15 valid days. Both still give 10.0 of CASH type.
     */
    companion object {
        // 默认积分兑换规则
        val DEFAULT_RULES = listOf(
            PointsExchangeRule(
                id = "1",
                couponTemplateId = "cash_10",
                couponName = "10元代金券",
                requiredPoints = 500,
                maxRedeemPerDay = 2,
                maxRedeemTotal = 10,
                validDays = 30,
                couponType = CouponType.CASH,
                couponValue = 10.0,
                couponMinAmount = 0.0
            ),
            PointsExchangeRule(
                id = "2",
                couponTemplateId = "cash_20",
                couponName = "20元代金券",
                requiredPoints = 900,
                maxRedeemPerDay = 1,
                maxRedeemTotal = 5,
                validDays = 30,
                couponType = CouponType.CASH,
                couponValue = 20.0,
                couponMinAmount = 0.0
            ),
            PointsExchangeRule(
                id = "3",
                couponTemplateId = "discount_10",
                couponName = "满100减10元券",
                requiredPoints = 600,
                maxRedeemPerDay = 2,
                maxRedeemTotal = 10,
                validDays = 15,
                couponType = CouponType.CASH,
                couponValue = 10.0,
                couponMinAmount = 100.0
            )
        )
    }
}
