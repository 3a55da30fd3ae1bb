/*
 * Records one issuing of a coupon to a member, with its source, issuer and reason.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * Defaults fill id with a random UUID and createdAt with the current epoch milliseconds.
 */
data class CouponDistribution(
    val id: String = UUID.randomUUID().toString(),
    val couponId: String = "",
    val memberId: String = "",
    val memberCard: String = "",
    val code: String = "",                    // 优惠券兑换码
    val source: CouponSource = CouponSource.MANUAL,
    val distributedBy: String = "",
    val distributedByName: String = "",
    val reason: String = "",                  // 发放原因
    val createdAt: Long = System.currentTimeMillis()
)
