/*
 * Turns a payment-method callback into a no-argument function that passes PaymentMethod.SHOUQIANBA
 * each time it is invoked, for the scan-pay choice.
 */
package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.data.model.PaymentMethod

internal class ShouqianbaScanPayAction(
    private val onScanPaySelected: (PaymentMethod) -> Unit
) : Function0<Unit> {
    override operator fun invoke() {
        onScanPaySelected(PaymentMethod.SHOUQIANBA)
    }
}
