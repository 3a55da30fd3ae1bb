/*
 * Holds one processing-order item; product_id, product_barcode and ratio are the only nullable
 * fields.
 */
package com.selvolix.weighingscale.service

data class ProcessingItem(
    val item_type: String = "input",
    val product_id: String? = null,
    val product_name: String = "",
    val product_barcode: String? = null,
    val unit: String = "斤",
    val quantity: Double = 0.0,
    val ratio: Double? = null,
    val unit_price: Double = 0.0
)
