/*
 * Immutable line item giving a product's identity, a quantity and a unit price.
 */
package com.selvolix.weighingscale.data.model

data class DemandItem(
    val productId: String,
    val productName: String,
    val productBarcode: String,
    val quantity: Int,
    val unitPrice: Double,
    val unit: String = "件",
)
