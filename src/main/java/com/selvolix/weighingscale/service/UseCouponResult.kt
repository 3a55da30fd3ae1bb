/*
 * Coupon use outcome; message and both amounts default to empty or zero.
 */
package com.selvolix.weighingscale.service

data class UseCouponResult(
  val success: Boolean,
  val message: String = "",
  val discountAmount: Double = 0.0,
  val finalAmount: Double = 0.0,
)
