/*
 * Lists the coupon kinds, each paired with a label for display.
 */
package com.selvolix.weighingscale.data.model

enum class CouponType(val displayName: String) {
    DISCOUNT("折扣券"),     // value=折扣率(0.8=8折)
    CASH("代金券"),         // value=抵扣金额
    GIFT("礼品券")
}
