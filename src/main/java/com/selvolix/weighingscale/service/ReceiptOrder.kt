package com.selvolix.weighingscale.service

/**
 * 小票订单信息
 */
data class ReceiptOrder(
    val storeName: String = "示例商店",
    val storePhone: String = "",
    val storeAddress: String = "",
    val orderNo: String = "",
    val cashierName: String = "",
    val registerNo: String = "",
    val items: List<ReceiptItem> = emptyList(),
    val subtotal: Double = 0.0,
    val discountAmount: Double = 0.0,
    val memberDiscount: Double = 0.0,
    val couponDiscount: Double = 0.0,
    val roundingAmount: Double = 0.0,
    val finalAmount: Double = 0.0,
    val payments: List<PaymentInfo> = emptyList(),
    val changeAmount: Double = 0.0,
    val changeToBalance: Double = 0.0,
    val memberName: String = "",
    val memberCard: String = "",
    val memberPoints: Int = 0,
    val memberBalance: Double = 0.0,
    val qrCode: String = ""
)
