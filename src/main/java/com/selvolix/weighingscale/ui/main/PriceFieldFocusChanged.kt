/*
 * Focus listener that sets the price-field flag to false when its target gains focus.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class PriceFieldFocusChanged(
    private val priceFieldActiveState: MutableState<Boolean>
) : Function1<FocusState, Unit> {
    override fun invoke(it: FocusState) {
        // Losing focus leaves the flag unchanged.
        if (it.isFocused) {
            priceFieldActiveState.value = false
        }
    }
}
