package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * Stock Record Entity
 */
data class StockRecord(
    val id: String = UUID.randomUUID().toString(),

    // Product info
    val productId: String = "",
    val productName: String = "",
    val productBarcode: String = "",

    // Change info
    val type: StockChangeType = StockChangeType.PURCHASE,
    val quantity: Int = 0,           // Change quantity
    val balance: Int = 0,             // Balance after change

    // Batch info
    val batchNo: String = "",         // Batch number (if applicable)

    // Order info
    val orderId: String? = null,      // Related order ID

    // Reason
    val reason: String = "",          // Change reason / remarks

    // Operator
    val operatorId: String = "",
    val operatorName: String = "",

    // Timestamp
    val createdAt: Long = System.currentTimeMillis()
)
