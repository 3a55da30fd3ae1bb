/*
 * Holds a member's coupons split by status alongside the full list, plus total and unused counts.
 */
package com.selvolix.weighingscale.service

import com.selvolix.weighingscale.data.model.MemberCoupon

data class MemberCouponsResult(
    val all: List<MemberCoupon>,
    val unused: List<MemberCoupon>,
    val used: List<MemberCoupon>,
    val expired: List<MemberCoupon>,
    val totalCount: Int,
    val unusedCount: Int
)
