/*
 * Records one change to a member's points, with the balance after it, its type, source and
 * operator.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * Defaults give each new record a random UUID id and the current time in epoch milliseconds.
 */
data class PointsRecord(
    val id: String = UUID.randomUUID().toString(),
    val memberId: String = "",
    val memberCard: String = "",
    val type: PointsRecordType = PointsRecordType.EARN,
    val points: Int = 0, // 变动积分
    val balance: Int = 0, // 变动后余额
    val source: PointsSource = PointsSource.ORDER,
    val orderId: String? = null,
    val description: String = "",
    val operatorId: String = "",
    val operatorName: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
