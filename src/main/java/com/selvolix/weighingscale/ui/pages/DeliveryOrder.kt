/*
 * Holds one delivery record: customer, items, amounts, courier, timestamps, tracking and
 * cancellation data. Construction fills in a random UUID id, a delivery number from
 * generateDeliveryNo ("DL", current milliseconds, then a random number from 1000 to 9999) and the
 * creation time. The two methods derive values from the nullable timestamps only.
 */
package com.selvolix.weighingscale.ui.pages

import java.util.UUID

/**
 * Delivery order
 */
data class DeliveryOrder(
    val id: String = UUID.randomUUID().toString(),
    val deliveryNo: String = generateDeliveryNo(),
    val orderId: String = "",
    val orderNo: String = "",
    val branchId: String = "",
    val branchName: String = "",

    // Source
    val source: DeliverySource = DeliverySource.MANUAL,
    val sourceText: String = "",

    // Customer
    val customerName: String = "",
    val customerPhone: String = "",
    val customerAddress: String = "",
    val customerAddressDetail: String = "",
    val customerProvince: String = "",
    val customerCity: String = "",
    val customerDistrict: String = "",
    val customerLongitude: Double? = null,
    val customerLatitude: Double? = null,

    // Items
    val items: List<DeliveryItem> = emptyList(),
    val itemsSummary: String = "",

    // Amounts
    val totalAmount: Double = 0.0,
    val deliveryFee: Double = 0.0,
    val packagingFee: Double = 0.0,
    val paidDeliveryFee: Double = 0.0,
    val paymentStatus: String = "",

    // Delivery
    val status: DeliveryStatus = DeliveryStatus.PENDING,
    val deliveryManId: String? = null,
    val deliveryManName: String = "",
    val deliveryManPhone: String = "",
    val deliveryType: DeliveryType = DeliveryType.STORE_DELIVERY,
    val expectedDeliveryTime: Long? = null,
    val deliveryTime: Long? = null,
    val deliveredAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),

    // Tracking
    val trackingHistory: List<DeliveryTrack> = emptyList(),

    // Rating
    val rating: Int = 0,
    val ratingComment: String = "",

    // Notes
    val note: String = "",
    val cancelReason: String = "",
    val cancelBy: String = "",
    val cancelAt: Long? = null
) {
    // Returns the minutes from deliveryTime to deliveredAt, or 0 if either is null; integer
    // division truncates, so 150,000 ms gives 2, not 2.5.
    fun getDeliveryDuration(): Int {
        if (deliveredAt == null || deliveryTime == null) return 0
        return ((deliveredAt - deliveryTime) / (60 * 1000)).toInt()
    }

    // True only when both timestamps are set and delivery was strictly later than expected; an
    // order with no deliveredAt is never overdue, however late.
    fun isOverdue(): Boolean {
        return expectedDeliveryTime != null && deliveredAt != null && deliveredAt > expectedDeliveryTime!!
    }
}

/** 生成配送单号（与 generateOrderNo 同式：前缀 + 时间戳 + 4 位随机数） */
fun generateDeliveryNo(): String = "DL${System.currentTimeMillis()}${(1000..9999).random()}"
