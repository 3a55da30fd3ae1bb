/*
 * Where a points change came from, each with a Chinese display label.
 */
package com.selvolix.weighingscale.data.model

enum class PointsSource(val displayName: String) {
    ORDER("消费获得"),
    PROMOTION("促销活动"),
    BIRTHDAY("生日礼"),
    LEVEL_UPGRADE("升级奖励"),
    MANUAL("手动调整"),
    REDEEM_COUPON("积分兑换"),
    REFUND("退货扣减")
}
