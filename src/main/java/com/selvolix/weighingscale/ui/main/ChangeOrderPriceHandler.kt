/*
 * Applies a new order price and its reason through the view model, then closes the price-change
 * dialog by clearing its Compose flag.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class ChangeOrderPriceHandler(
    private val viewModel: MainViewModel,
    private val showPriceChangeDialog: MutableState<Boolean>
) : (Double, String) -> Unit {
    override fun invoke(newPrice: Double, reason: String) {
        viewModel.changeOrderPrice(newPrice, reason)
        showPriceChangeDialog.value = false
    }
}
