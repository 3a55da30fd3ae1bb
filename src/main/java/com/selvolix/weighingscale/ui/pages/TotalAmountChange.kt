/*
 * Text-change callback that stores the total amount text as typed; SubmitDeliveryAction parses it
 * later.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class TotalAmountChange(
    private val totalAmountState: MutableState<String>
): (String) -> Unit {
    override fun invoke(value: String) {
        totalAmountState.value = value
    }
}
