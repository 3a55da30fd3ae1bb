/*
 * Text-change callback that writes each edited delivery fee string, unparsed, into its state
 * holder.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class DeliveryFeeChange(
    private val deliveryFeeState: MutableState<String>
): (String) -> Unit {
    override fun invoke(value: String) {
        deliveryFeeState.value = value
    }
}
