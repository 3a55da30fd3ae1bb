/*
 * Holds one product's ID, name, sold quantity and sales amount.
 */
package com.selvolix.weighingscale.data.model

data class TopProduct(
    val productId: String,
    val productName: String,
    val quantity: Int,
    val amount: Double
)
