/*
 * Binds PaymentMethod.SHOUQIANBA to the show-QR callback, so calling this no-argument function
 * forwards that method to the callback every time.
 */
package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.data.model.PaymentMethod

internal class ShouqianbaShowQrAction(
    private val onShowQrSelected: (PaymentMethod) -> Unit
) : Function0<Unit> {
    override operator fun invoke() {
        onShowQrSelected(PaymentMethod.SHOUQIANBA)
    }
}
