/*
 * Raises a shared quantity by one on each call, with no upper limit checked here.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.runtime.MutableState

private class IncrementQuantityAction(
    private val quantity: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        quantity.value = quantity.value + 1
    }
}
