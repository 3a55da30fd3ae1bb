/*
 * Immutable courier profile holding contact details, availability status, current order, delivery
 * counts, rating, vehicle and branch.
 */
package com.selvolix.weighingscale.ui.pages

import java.util.UUID

/**
 * A fresh UUID and timestamp are generated on each construction, so two default-built instances
 * are never equal; copy() keeps both values.
 */
data class DeliveryMan(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val phone: String = "",
    val avatar: String = "",            // 头像 URL
    val status: DeliveryManStatus = DeliveryManStatus.AVAILABLE,
    val currentOrderId: String? = null, // 当前配送的订单
    val totalDeliveries: Int = 0,       // 累计配送数
    val todayDeliveries: Int = 0,       // 今日配送数
    val rating: Double = 5.0,           // 评分
    val vehicleType: String = "",       // 交通方式
    val licensePlate: String = "",      // 车牌号
    val branchId: String = "",          // 所属网点
    val createdAt: Long = System.currentTimeMillis()
)
