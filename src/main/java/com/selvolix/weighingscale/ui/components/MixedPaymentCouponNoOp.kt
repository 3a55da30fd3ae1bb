/*
 * Coupon callback that ignores its argument, for slots where no coupon action applies.
 */
package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.data.model.MemberCoupon

internal object MixedPaymentCouponNoOp : (MemberCoupon) -> Unit {
    override fun invoke(coupon: MemberCoupon) {}
}
