package com.selvolix.weighingscale.data.model

// ═══════════════════════════════════════════════════════════════
// Order Statistics
// ═══════════════════════════════════════════════════════════════

data class OrderStatistics(
    val branchId: String = "",
    val startDate: Long = 0,
    val endDate: Long = 0,

    // Orders
    val totalOrders: Int = 0,
    val paidOrders: Int = 0,
    val refundedOrders: Int = 0,
    val cancelledOrders: Int = 0,
    val suspendedOrders: Int = 0,

    // Sales
    val totalSales: Double = 0.0,
    val totalCost: Double = 0.0,
    val totalProfit: Double = 0.0,
    val totalRefund: Double = 0.0,
    val netSales: Double = 0.0,
    val avgOrderAmount: Double = 0.0,

    // Discounts
    val totalDiscount: Double = 0.0,
    val totalPromotionDiscount: Double = 0.0,
    val totalMemberDiscount: Double = 0.0,
    val totalCouponDiscount: Double = 0.0,
    val totalPointsDiscount: Double = 0.0,

    // Payments
    val totalCash: Double = 0.0,
    val totalWechat: Double = 0.0,
    val totalAlipay: Double = 0.0,
    val totalMemberCard: Double = 0.0,
    val totalCoupon: Double = 0.0,

    // Members
    val memberOrders: Int = 0,
    val memberSales: Double = 0.0,
    val newMembers: Int = 0,
    val totalEarnedPoints: Int = 0,

    // Products
    val totalItems: Int = 0,
    val topProducts: List<TopProduct> = emptyList(),
    val topCategories: List<TopCategory> = emptyList(),

    // Hourly distribution
    val hourlySales: Map<Int, Double> = emptyMap(), // hour -> amount

    // Daily distribution
    val dailySales: Map<String, Double> = emptyMap() // date -> amount
)
