/*
 * Binds a product to a selection callback, reporting that product's barcode, not its id, with the
 * new checked state.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

internal class ProductToggleSelect(private val onToggleSelect: (String, Boolean) -> Unit, private val product: Product) : Function1<Boolean, Unit> {

    override operator fun invoke(it: Boolean) {
        onToggleSelect(product.barcode, it)
    }
}
