/*
 * Closes the price-change dialog by clearing its Compose flag; no price change is applied.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class HidePriceChangeDialogAction(
    private val showPriceChangeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPriceChangeDialog.value = false
    }
}
