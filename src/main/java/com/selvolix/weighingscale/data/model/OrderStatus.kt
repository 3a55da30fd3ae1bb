package com.selvolix.weighingscale.data.model

/**
 * Statuses an order can hold; OrderStatistics keeps no count for PENDING.
 */
enum class OrderStatus {
    PENDING,      // 待支付
    PAID,         // 已支付
    SUSPENDED,    // 挂单
    REFUNDED,     // 已退款
    CANCELLED     // 已取消
}
