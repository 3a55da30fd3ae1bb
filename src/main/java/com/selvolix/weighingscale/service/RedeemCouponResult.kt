/*
 * The result of redeeming a coupon; every field except success defaults to empty or zero.
 */
package com.selvolix.weighingscale.service

data class RedeemCouponResult(
    val success: Boolean,
    val message: String = "",
    val discountAmount: Double = 0.0,
    val finalAmount: Double = 0.0,
    val couponName: String = "",
    val couponCode: String = ""
)
