/*
 * Carries one product record for Gson, which maps fields by their SerializedName keys.
 */
package com.selvolix.weighingscale.service

import com.google.gson.annotations.SerializedName

/**
 * Product data structure
 */
data class ProductData(
    @SerializedName("productId") val productId: String,
    @SerializedName("name") val name: String,
    @SerializedName("price") val price: Double,
    @SerializedName("category") val category: String? = null,
    @SerializedName("barcode") val barcode: String? = null,
    @SerializedName("stock") val stock: Int? = null
) {
    /**
     * Null category, barcode and stock become "", "" and 0; _updateTime is the epoch milliseconds
     * of each call.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "productId" to productId,
        "name" to name,
        "price" to price,
        "category" to (category ?: ""),
        "barcode" to (barcode ?: ""),
        "stock" to (stock ?: 0),
        "_updateTime" to System.currentTimeMillis()
    )
}
