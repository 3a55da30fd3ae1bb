/*
 * Adapts MainViewModel.complementShowQr into a no-argument callback by fixing its payment method
 * to PaymentMethod.WECHAT on every call.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.PaymentMethod

internal class ComplementWechatShowQrAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.complementShowQr(PaymentMethod.WECHAT)
    }
}
