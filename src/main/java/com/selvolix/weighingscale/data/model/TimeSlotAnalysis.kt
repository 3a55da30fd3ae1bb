/*
 * Describes one time slot by its start and end hour, order count, sales amount, average per order
 * and proportion.
 */
package com.selvolix.weighingscale.data.model

/**
 * Only the name and hours are required; the figures start at zero.
 */
data class TimeSlotAnalysis(
    val slotName: String,              // 时段名称
    val startHour: Int,                // 开始时间(小时)
    val endHour: Int,                  // 结束时间(小时)
    val orderCount: Int = 0,           // 订单数
    val salesAmount: Double = 0.0,     // 销售额
    val avgAmount: Double = 0.0,       // 客单价
    val proportion: Double = 0.0       // 占比
)
