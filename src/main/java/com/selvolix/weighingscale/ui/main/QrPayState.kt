/*
 * Holds the state of one QR payment dialog: the order number, code content, amount, method and its
 * status.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.PaymentMethod

data class QrPayState(
    val loading: Boolean = false,
    val outTradeNo: String = "",
    val qrContent: String = "",
    val method: PaymentMethod = PaymentMethod.WECHAT,
    val amount: Double = 0.0,
    val mock: Boolean = false,
    val channel: String = "",
    val status: String = "PENDING",
    val transactionId: String = "",
    val error: String = "",
    val expiresIn: Int = 300,          // 二维码剩余秒数
    val expiresAt: Long = 0L,          // 二维码过期时间戳(ms)
    // 聚合码列表
    val aggregateCodes: List<AggregateQrCode> = emptyList()
)
