/*
 * Describes the thresholds and perks of one membership tier and provides four preset tiers. Each
 * rule ties a MemberLevel to a points threshold and a spending threshold, plus a discount rate and
 * a points rate.
 */
package com.selvolix.weighingscale.data.model

/**
 * Only level and the four numeric fields must be given; benefits, birthdayGift and priorityService
 * fall back to an empty list, an empty string and false.
 */
data class LevelUpgradeRule(
    val level: MemberLevel,
    val requiredPoints: Int,
    val requiredAmount: Double,
    val benefits: List<String> = emptyList(),
    val discountRate: Double,
    val pointsRate: Double,
    val birthdayGift: String = "",
    val priorityService: Boolean = false
) {
    companion object {
        /**
         * Tiers run upward: points 0, 1000, 5000, 10000. Amounts keep pace until DIAMOND, which
         * needs 20000. NORMAL's 1.0 rates leave price and points unchanged, and only DIAMOND sets
         * priorityService.
         */
        val DEFAULT_RULES = listOf(
            LevelUpgradeRule(
                level = MemberLevel.NORMAL,
                requiredPoints = 0,
                requiredAmount = 0.0,
                discountRate = 1.0,
                pointsRate = 1.0,
                benefits = listOf("享受会员价")
            ),
            LevelUpgradeRule(
                level = MemberLevel.SILVER,
                requiredPoints = 1000,
                requiredAmount = 1000.0,
                discountRate = 0.98,
                pointsRate = 1.2,
                birthdayGift = "50积分",
                benefits = listOf("享受98折", "积分1.2倍")
            ),
            LevelUpgradeRule(
                level = MemberLevel.GOLD,
                requiredPoints = 5000,
                requiredAmount = 5000.0,
                discountRate = 0.95,
                pointsRate = 1.5,
                birthdayGift = "100积分+专属礼品",
                benefits = listOf("享受95折", "积分1.5倍", "专属客服")
            ),
            LevelUpgradeRule(
                level = MemberLevel.DIAMOND,
                requiredPoints = 10000,
                requiredAmount = 20000.0,
                discountRate = 0.9,
                pointsRate = 2.0,
                birthdayGift = "200积分+VIP专属礼品",
                priorityService = true,
                benefits = listOf("享受9折", "积分2倍", "优先结账", "专属停车位")
            )
        )
    }
}
