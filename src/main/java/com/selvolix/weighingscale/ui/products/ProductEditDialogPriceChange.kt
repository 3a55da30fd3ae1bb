/*
 * Stores each price edit as raw text and clears any price error left by earlier validation.
 */
package com.selvolix.weighingscale.ui.products

import androidx.compose.runtime.MutableState

internal class ProductEditDialogPriceChange(
    private val price: MutableState<String>,
    private val priceError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        price.value = it; priceError.value = null
    }
}
