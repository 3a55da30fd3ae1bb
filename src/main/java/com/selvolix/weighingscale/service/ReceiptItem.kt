package com.selvolix.weighingscale.service

/**
 * 小票商品项
 */
data class ReceiptItem(
    val name: String,
    val quantity: Int,
    val weight: Double = 0.0,
    val price: Double,
    val subtotal: Double
)
