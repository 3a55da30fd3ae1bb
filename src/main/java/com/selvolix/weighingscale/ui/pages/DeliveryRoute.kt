/*
 * Holds one courier's delivery run for a date, pairing planned and actual distance and time with
 * progress counts.
 */
package com.selvolix.weighingscale.ui.pages

import java.util.UUID

data class DeliveryRoute(
    val id: String = UUID.randomUUID().toString(),
    val date: String = "",                    // 日期
    val deliveryManId: String = "",           // 配送员ID
    val deliveryManName: String = "",         // 配送员姓名
    val orders: List<String> = emptyList(),   // 订单ID列表
    val estimatedDistance: Double = 0.0,      // 预计总距离
    val estimatedTime: Int = 0,               // 预计总时间
    val status: RouteStatus = RouteStatus.PENDING,
    val startTime: Long? = null,              // 开始时间
    val endTime: Long? = null,                // 结束时间
    val actualDistance: Double = 0.0,         // 实际距离
    val actualTime: Int = 0,                  // 实际时间
    val completedCount: Int = 0,              // 已完成数量
    val totalCount: Int = 0                   // 总数量
)
