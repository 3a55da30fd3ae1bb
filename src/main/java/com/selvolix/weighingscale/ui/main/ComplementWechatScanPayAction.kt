/*
 * Adapts MainViewModel.complementScanPay into a no-argument callback by fixing its payment method
 * to PaymentMethod.WECHAT on every call.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.PaymentMethod

internal class ComplementWechatScanPayAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.complementScanPay(PaymentMethod.WECHAT)
    }
}
