/*
 * Describes a coupon as an immutable value: its type, amount, spending threshold, issue counts,
 * validity window and applicable product IDs.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * Each construction without an id draws a new random UUID string, while copy() keeps the existing
 * one.
 */
data class Coupon(
    val id: String = UUID.randomUUID().toString(),
    val code: String = "",
    val name: String = "",
    val type: CouponType = CouponType.DISCOUNT,
    val value: Double = 0.0,          // 满减金额 / 折扣比例 / 抵扣金额
    val minAmount: Double = 0.0,      // 最低消费金额
    val maxDiscount: Double = 0.0,    // 折扣最大减免额度
    val quantity: Int = 0,            // 优惠券发放数量
    val usedCount: Int = 0,          // 已使用数量
    val validFrom: Long = 0L,        // 有效期起
    val validTo: Long = 0L,          // 有效期止
    val applicableProducts: List<String> = emptyList(), // 适用商品IDs
    val status: CouponStatus = CouponStatus.ACTIVE
)
