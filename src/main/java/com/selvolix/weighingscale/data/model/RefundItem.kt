/*
 * One refunded order line with both a count and a weight; every field defaults to empty or zero.
 */
package com.selvolix.weighingscale.data.model

data class RefundItem(
    val orderItemId: String = "",
    val productId: String = "",
    val productName: String = "",
    val quantity: Int = 0,
    val weight: Double = 0.0,
    val refundAmount: Double = 0.0,
    val reason: String = ""
)
