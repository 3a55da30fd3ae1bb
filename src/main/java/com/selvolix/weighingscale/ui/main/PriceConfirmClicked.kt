/*
 * Confirm handler for the price dialog that passes the parsed price and the reason text to
 * onConfirm.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

// Confirms only when the entered text parses as a number
internal class PriceConfirmClicked(
    private val priceTextState: MutableState<String>,
    private val onConfirm: Function2<Double, String, Unit>,
    private val reasonState: MutableState<TextFieldValue>
) : Function0<Unit> {
    override fun invoke() {
        // Text such as "12.5" gives 12.5, while empty text or "1.2.3" gives null, so the click
        // does nothing.
        val price: Double? = priceTextState.value.toDoubleOrNull()
        if (price != null) {
            onConfirm.invoke(price, reasonState.value.text)
        }
    }
}
