/*
 * Immutable record of one product line in a delivery; every field defaults to empty text or zero,
 * so it can be built with no arguments.
 */
package com.selvolix.weighingscale.ui.pages

data class DeliveryItem(
    val productId: String = "",         // 商品ID
    val productName: String = "",       // 商品名称
    val quantity: Int = 0,              // 配送数量
    val weight: Double = 0.0,           // 重量
    val price: Double = 0.0,            // 单价
    val imageUrl: String = "",          // 商品图片
    val note: String = ""               // 备注
)
