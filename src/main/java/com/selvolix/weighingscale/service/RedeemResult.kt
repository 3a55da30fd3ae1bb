/*
 * A redemption result; every field except success defaults to empty or zero, so a failure can
 * carry only a message.
 */
package com.selvolix.weighingscale.service

data class RedeemResult(
    val success: Boolean,
    val message: String = "",
    val pointsRedeemed: Int = 0,
    val balanceAdded: Double = 0.0,
    val couponCode: String = "",
    val couponName: String = "",
    val newPointsBalance: Int = 0,
    val newBalance: Double = 0.0
)
