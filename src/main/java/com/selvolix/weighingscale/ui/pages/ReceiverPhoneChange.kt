/*
 * Text-change callback that stores the receiver phone text as typed, with no format check here.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class ReceiverPhoneChange(
    private val receiverPhoneState: MutableState<String>
): (String) -> Unit {
    override fun invoke(value: String) {
        receiverPhoneState.value = value
    }
}
