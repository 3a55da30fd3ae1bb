/*
 * Holds one line item of a transaction under Gson names equal to its property names;
 * TransactionData.toMap nests these maps in its items list.
 */
package com.selvolix.weighingscale.service

import com.google.gson.annotations.SerializedName

data class TransactionItemData(
    @SerializedName("productId")
    val productId: String,
    
    @SerializedName("productName")
    val productName: String,
    
    @SerializedName("quantity")
    val quantity: Double,
    
    @SerializedName("unitPrice")
    val unitPrice: Double,
    
    @SerializedName("subtotal")
    val subtotal: Double
) {
    /**
     * subtotal is copied as given, not recomputed from quantity and unitPrice.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "productId" to productId,
            "productName" to productName,
            "quantity" to quantity,
            "unitPrice" to unitPrice,
            "subtotal" to subtotal
        )
    }
}
