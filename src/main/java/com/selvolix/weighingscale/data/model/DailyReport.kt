/*
 * Immutable sales summary keyed by branchId and date, with totals by money kind and payment
 * method, a new-member count and TopProduct entries.
 */
package com.selvolix.weighingscale.data.model

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 */
data class DailyReport(
    val reportId: String = "",
    val branchId: String = "",
    val date: String = "",
    val totalOrders: Int = 0,
    val totalAmount: Double = 0.0,
    val totalCost: Double = 0.0,
    val totalProfit: Double = 0.0,
    val totalDiscount: Double = 0.0,
    val totalCash: Double = 0.0,
    val totalWechat: Double = 0.0,
    val totalAlipay: Double = 0.0,
    val totalMemberCard: Double = 0.0,
    val totalCoupon: Double = 0.0,
    val totalRefund: Double = 0.0,
    val newMembers: Int = 0,
    val topProducts: List<TopProduct> = emptyList(),
)
