package com.selvolix.weighingscale.data.model

/**
 * Unlike CouponSource, these statuses carry no display label of their own.
 */
enum class CouponStatus {
    ACTIVE,         // 可用
    INACTIVE,       // 已失效
    EXPIRED,        // 已过期
    USED            // 已使用
}
