package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

// Switches input to the price field, dismissing the soft keyboard when coming from another field
internal class PriceFieldTapped(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val priceFieldActiveState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Runs only when switching from another field; repeat taps leave the keyboard and focus
        // alone.
        if (!priceFieldActiveState.value) {
            keyboardController?.hide()
            focusManager.clearFocus()
        }
        // Set in both cases, after any focus clearing.
        priceFieldActiveState.value = true
    }
}
