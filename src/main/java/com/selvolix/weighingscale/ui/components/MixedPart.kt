/*
 * Pairs each mixed-payment part with a key, a display label and the PaymentMethod it uses.
 */
package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.data.model.PaymentMethod

enum class MixedPart(val key: String, val label: String, val method: PaymentMethod) {
    CASH("CASH", "现金", PaymentMethod.CASH),
    MEMBER("MEMBER", "会员余额", PaymentMethod.MEMBER_CARD),
    COUPON("COUPON", "代金券", PaymentMethod.COUPON),
    SCAN("SCAN", "扫码支付", PaymentMethod.SHOUQIANBA)
}
