/*
 * Click handler for an amount field. When canFocus is true it sets the shared focus key to this
 * part's key and logs the switch; otherwise clicks do nothing.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.runtime.MutableState

import com.selvolix.weighingscale.service.AppLogCollector

internal class MixedPaymentFocusAction(
    private val canFocus: Boolean,
    private val part: MixedPart,
    private val focusKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (canFocus) {
            focusKey.value = part.key
            AppLogCollector.i("MixedPayment", "[组合收款输入 v1.4.430] 点击金额框: ${part.key} 焦点已切换")
        }
    }
}
