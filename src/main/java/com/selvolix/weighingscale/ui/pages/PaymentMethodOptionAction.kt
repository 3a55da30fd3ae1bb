/*
 * Click callback that sets the payment method state to the option string fixed at construction.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class PaymentMethodOptionAction(
    private val pm: String,
    private val paymentMethodState: MutableState<String>
): () -> Unit {
    override fun invoke() {
        paymentMethodState.value = pm
    }
}
