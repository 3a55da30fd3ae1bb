package com.selvolix.weighingscale.data.remote

/**
 * 订单提交响应
 */
data class OrderSubmitResponse(
    val orderId: String,
    val orderNo: String,
    val syncStatus: String
)
