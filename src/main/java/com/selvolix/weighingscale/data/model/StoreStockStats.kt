package com.selvolix.weighingscale.data.model

/**
 * Store Stock Statistics
 * 库存统计信息
 */
data class StoreStockStats(
    val totalProducts: Int = 0,           // SKU 数量
    val totalStock: Int = 0,              // 总库存数量
    val totalValue: Double = 0.0,         // 库存总价值
    val lowStockCount: Int = 0            // 低库存数量
)
