package com.selvolix.weighingscale.data.model

import java.util.UUID

// Record of a coupon redeemed against an order
data class CouponRedemption(
    val id: String = UUID.randomUUID().toString(),
    val memberCouponId: String = "",
    val couponCode: String = "",
    val memberId: String = "",
    val memberCard: String = "",
    val orderId: String = "",
    val orderNo: String = "",
    val discountAmount: Double = 0.0,
    val originalAmount: Double = 0.0,
    val redeemedBy: String = "",
    val redeemedByName: String = "",
    val branchId: String = "",
    val branchName: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
