/*
 * Wraps a scan-pay callback as a no-argument function that always reports ALIPAY when invoked.
 */
package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.data.model.PaymentMethod

internal class AlipayAction(private val onScanPaySelected: (PaymentMethod) -> Unit) : () -> Unit {
    override fun invoke() {
        onScanPaySelected(PaymentMethod.ALIPAY)
    }
}
