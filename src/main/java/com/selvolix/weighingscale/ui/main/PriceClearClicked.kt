/*
 * Clear handler for the price keypad that empties the price text.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class PriceClearClicked(
    private val replaceNextState: MutableState<Boolean>,
    private val priceTextState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // The next key then appends; on empty text that gives the same result as a replacement.
        replaceNextState.value = false
        priceTextState.value = ""
    }
}
