/*
 * Holds one promotion rule: its kind, value, minimum quantity or amount, target products or
 * categories, validity window, weekday and time limits, status and priority.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

data class Promotion(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val type: PromotionType = PromotionType.DISCOUNT,
    val ruleType: String = "",
    val scene: String = "store",
    val value: Double = 0.0,
    val condition: String = "",
    val minQuantity: Int = 0,
    val minAmount: Double = 0.0,
    val productIds: List<String> = emptyList(),
    val categories: List<String> = emptyList(),
    val validFrom: Long = 0L,
    val validTo: Long = 0L,
    val daysOfWeek: List<Int> = emptyList(),
    val startTime: String = "",
    val endTime: String = "",
    val status: PromotionStatus = PromotionStatus.ACTIVE,
    val priority: Int = 0
)
