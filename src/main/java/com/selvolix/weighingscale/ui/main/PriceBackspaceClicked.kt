/*
 * Backspace handler for the price keypad that removes the last character of the price text.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class PriceBackspaceClicked(
    private val replaceNextState: MutableState<Boolean>,
    private val priceTextState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // Cleared first, so the next key appends to what remains rather than replacing it.
        replaceNextState.value = false
        if (priceTextState.value.isNotEmpty()) {
            priceTextState.value = priceTextState.value.dropLast(1)
        }
    }
}
