/*
 * Sets the shared price-change dialog visibility state directly to the flag passed in.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class PriceChangeDialogHandler(private val showPriceChangeDialog: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        showPriceChangeDialog.value = it
    }
}
