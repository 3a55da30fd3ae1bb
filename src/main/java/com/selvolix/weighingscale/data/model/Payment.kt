package com.selvolix.weighingscale.data.model

/**
 * 支付记录
 */
data class Payment(
    val method: PaymentMethod,
    val amount: Double,
    val transactionId: String = "",     // 交易流水号
    val authCode: String = "",          // 授权码
    val cardNo: String = "",            // 卡号
    val remark: String = "" // 备注
)
