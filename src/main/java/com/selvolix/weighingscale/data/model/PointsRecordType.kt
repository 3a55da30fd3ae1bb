/*
 * Kinds of points change, each with a Chinese display label.
 */
package com.selvolix.weighingscale.data.model

enum class PointsRecordType(val displayName: String) {
    EARN("获得"),
    REDEEM("兑换"),
    EXPIRE("过期"),
    ADJUST("调整"),
    REFUND("退货扣减")
}
