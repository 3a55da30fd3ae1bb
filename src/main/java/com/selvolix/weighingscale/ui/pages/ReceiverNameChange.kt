/*
 * Text-change callback that copies each edited receiver name string into its state holder.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class ReceiverNameChange(
    private val receiverNameState: MutableState<String>
): (String) -> Unit {
    override fun invoke(value: String) {
        receiverNameState.value = value
    }
}
