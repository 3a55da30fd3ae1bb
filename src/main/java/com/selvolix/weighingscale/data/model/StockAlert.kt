/*
 * Immutable alert for one product that records its stock against a threshold; each instance gets a
 * random UUID and creation time and starts unread.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

data class StockAlert(
    val id: String = UUID.randomUUID().toString(),
    val productId: String = "",
    val productName: String = "",
    val productBarcode: String = "",
    val alertType: StockAlertType = StockAlertType.LOW_STOCK,
    val currentStock: Int = 0,
    val threshold: Int = 0,
    val message: String = "",
    val isRead: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
