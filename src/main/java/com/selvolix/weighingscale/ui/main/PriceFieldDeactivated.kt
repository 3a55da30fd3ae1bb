/*
 * Marks the price field inactive by setting the shared flag to false.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class PriceFieldDeactivated(
    private val priceFieldActiveState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        priceFieldActiveState.value = false
    }
}
