package com.selvolix.weighingscale.data.model

/**
 * 会员优惠券状态
 */
enum class MemberCouponStatus {
    /**
     * Only UNUSED passes isValid. Any other status makes calculateDiscount return 0.
     */
    UNUSED,     // 未使用
    USED,       // 已使用
    EXPIRED,    // 已过期
    CANCELLED   // 已作废
}
