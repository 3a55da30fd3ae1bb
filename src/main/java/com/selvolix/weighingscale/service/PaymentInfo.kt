/*
 * Pairs a payment method name with the amount paid that way.
 */
package com.selvolix.weighingscale.service

data class PaymentInfo(
    val method: String,
    val amount: Double
)
