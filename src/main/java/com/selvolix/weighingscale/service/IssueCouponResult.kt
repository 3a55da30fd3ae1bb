package com.selvolix.weighingscale.service

import com.selvolix.weighingscale.data.model.MemberCoupon

/**
 * 发券结果。
 */
data class IssueCouponResult(
    val success: Boolean,
    val message: String = "",
    val issuedCount: Int = 0,
    val coupons: List<MemberCoupon> = emptyList()
)
