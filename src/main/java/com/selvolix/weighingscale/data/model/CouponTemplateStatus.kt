package com.selvolix.weighingscale.data.model

/**
 * New CouponTemplate instances default to ACTIVE, not DRAFT.
 */
enum class CouponTemplateStatus {
    DRAFT,      // 草稿
    ACTIVE,     // 启用
    PAUSED,     // 暂停
    EXPIRED     // 已过期
}
