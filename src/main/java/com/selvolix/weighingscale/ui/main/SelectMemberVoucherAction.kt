/*
 * Adapts MainViewModel.selectVoucher into a callback taking a MemberCoupon;
 * SelectMixedVoucherAction forwards to the same method.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.MemberCoupon

internal class SelectMemberVoucherAction(
    private val viewModel: MainViewModel,
) : Function1<MemberCoupon, Unit> {
    override fun invoke(coupon: MemberCoupon) {
        viewModel.selectVoucher(coupon)
    }
}
