/*
 * Holds one sales transaction and its line items under Gson names equal to the property names, and
 * flattens it into a plain map with nested item maps.
 */
package com.selvolix.weighingscale.service

import com.google.gson.annotations.SerializedName

data class TransactionData(
    @SerializedName("transactionId")
    val transactionId: String,
    
    @SerializedName("timestamp")
    val timestamp: Long,
    
    @SerializedName("totalAmount")
    val totalAmount: Double,
    
    @SerializedName("paymentMethod")
    val paymentMethod: String,
    
    @SerializedName("items")
    val items: List<TransactionItemData>,
    
    @SerializedName("cashierId")
    val cashierId: String? = null,
    
    @SerializedName("remark")
    val remark: String? = null
) {
    /**
     * Null cashierId or remark become empty strings; _createTime is read from the clock per call,
     * so repeated calls differ.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "transactionId" to transactionId,
            "timestamp" to timestamp,
            "totalAmount" to totalAmount,
            "paymentMethod" to paymentMethod,
            "items" to items.map { it.toMap() },
            "cashierId" to (cashierId ?: ""),
            "remark" to (remark ?: ""),
            "_createTime" to System.currentTimeMillis()
        )
    }
}
