/*
 * Enumerates the ways a coupon can be issued, each with a Chinese display label.
 */
package com.selvolix.weighingscale.data.model

enum class CouponSource(val displayName: String) {
    SYSTEM("系统发放"),
    MANUAL("手动发放"),
    PROMOTION("促销活动"),
    BIRTHDAY("生日礼包"),
    LEVEL_UPGRADE("升级礼包"),
    EXCHANGE("积分兑换")
}
