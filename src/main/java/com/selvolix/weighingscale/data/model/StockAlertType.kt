/*
 * Enumerates the kinds of stock alert, each paired with a Chinese display label.
 */
package com.selvolix.weighingscale.data.model

/**
 * Stock Alert Type
 */
enum class StockAlertType(val displayName: String) {
    LOW_STOCK("库存不足"),
    OUT_OF_STOCK("缺货"),
    EXPIRING_SOON("即将过期"),
    EXPIRED("已过期"),
    OVER_STOCK("库存过剩")
}
