/*
 * Click handler that flips the coupon list's visibility flag. While the coupon list is empty, it
 * requests coupons first on every click, whether the list is opening or closing.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.runtime.MutableState

import com.selvolix.weighingscale.data.model.MemberCoupon

internal class MixedPaymentCouponToggle(
    private val coupons: List<MemberCoupon>,
    private val onRequestCoupons: () -> Unit,
    private val showCouponList: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (coupons.isEmpty()) onRequestCoupons()
        showCouponList.value = !showCouponList.value
    }
}
