/*
 * Lowers a shared quantity by one on each call but never below 1; at 1 the call does nothing.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.runtime.MutableState

private class DecrementQuantityAction(
    private val quantity: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (quantity.value > 1) {
            quantity.value = quantity.value - 1
        }
    }
}
