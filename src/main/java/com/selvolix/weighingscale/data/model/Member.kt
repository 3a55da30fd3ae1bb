/*
 * Holds a member's record as an immutable data class, where a fresh id and the current time are
 * set by default. The helpers price and reward purchases by the member's level, and judge upgrades
 * and point expiry from the stored points.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

data class Member(
    val id: String = UUID.randomUUID().toString(),
    val cardNumber: String = "",
    val name: String = "",
    val phone: String = "",
    val level: MemberLevel = MemberLevel.NORMAL,
    val points: Int = 0,
    val balance: Double = 0.0,
    val totalSpent: Double = 0.0,
    val totalOrders: Int = 0,
    val birthday: String = "",
    val gender: String = "",
    val address: String = "",
    val status: MemberStatus = MemberStatus.ACTIVE,
    val branchId: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val lastVisitAt: Long? = null,
    val totalEarnedPoints: Int = 0,           // 累计获得积分
    val totalRedeemedPoints: Int = 0,         // 累计兑换积分
    val pointsExpireDate: Long = 0,           // 积分过期时间
    val birthdayBonus: Boolean = false,       // 生日福利
    val levelUpgradePoints: Int = 0,          // 升级所需积分
    val cumulativePoints: Int = 0,            // 累计积分(用于升级)
    val preferredPayment: PaymentMethod = PaymentMethod.CASH,
    val notificationEnabled: Boolean = true
) {
    // 计算会员折扣
    fun applyDiscount(originalPrice: Double): Double {
        // Discount is a multiplying factor: a factor of 0.9 would turn 100.0 into 90.0.
        return originalPrice * level.discount
    }

    // 计算获得积分
    fun calculateEarnPoints(amount: Double): Int {
        // toInt truncates toward zero, so 99.9 earned becomes 99 points.
        return (amount * level.pointsRate).toInt()
    }

    // 检查是否可以升级
    fun checkLevelUpgrade(): MemberLevel {
        // Thresholds are tested from highest down, so the first match wins: 5000 gives GOLD. This
        // only reports a level and changes nothing.
        return when {
            cumulativePoints >= 10000 -> MemberLevel.DIAMOND
            cumulativePoints >= 5000 -> MemberLevel.GOLD
            cumulativePoints >= 1000 -> MemberLevel.SILVER
            else -> MemberLevel.NORMAL
        }
    }

    // 积分是否即将过期 (30天内)
    fun isPointsExpiringSoon(): Boolean {
        // Zero means no expiry date is set.
        if (pointsExpireDate == 0L) return false
        val thirtyDaysFromNow = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000
        // Dates already past return false, so only future expiries within 30 days count.
        return pointsExpireDate <= thirtyDaysFromNow && pointsExpireDate > System.currentTimeMillis()
    }
}
