/*
 * Text-change callback that copies each edited receiver address string into its state holder
 * unchanged.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class ReceiverAddressChange(
    private val receiverAddressState: MutableState<String>
): (String) -> Unit {
    override fun invoke(value: String) {
        receiverAddressState.value = value
    }
}
