/*
 * Immutable record of one refund; each new instance gets a random UUID id and the current time,
 * while amounts default to zero and lists to empty.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * copy() keeps the existing refundId and createdAt, because these defaults run only when no value
 * is passed.
 */
data class RefundInfo(
    val refundId: String = UUID.randomUUID().toString(),
    val refundNo: String = "",
    val refundAmount: Double = 0.0,
    val refundType: RefundType = RefundType.FULL,
    val refundReason: String = "",
    val refundItems: List<RefundItem> = emptyList(),
    val refundPayments: List<Payment> = emptyList(), // 退款支付信息
    val refundCash: Double = 0.0, // 退款现金金额
    val refundToBalance: Double = 0.0, // 退款至余额金额
    val operatorId: String = "",
    val operatorName: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val approvedBy: String = "", // 授权人
    val approvedAt: Long? = null
)
