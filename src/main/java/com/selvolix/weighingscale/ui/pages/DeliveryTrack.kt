/*
 * One timestamped entry in a delivery's tracking history, recording status, place, optional
 * coordinates and the operator.
 */
package com.selvolix.weighingscale.ui.pages

data class DeliveryTrack(
    val status: DeliveryStatus,               // 状态
    val message: String = "",                 // 描述
    val location: String = "",                // 位置描述
    val longitude: Double? = null,            // 经度
    val latitude: Double? = null,             // 纬度
    val operatorId: String = "",              // 操作人ID
    val operatorName: String = "",            // 操作人姓名
    val timestamp: Long = System.currentTimeMillis()
)
