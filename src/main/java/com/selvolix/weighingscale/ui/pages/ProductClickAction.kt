/*
 * Binds one product to a click callback, so running this no-argument action passes that product
 * on.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

internal class ProductClickAction(private val onProductClick: (Product) -> Unit, private val product: Product) : Function0<Unit> {

    override operator fun invoke() {
        onProductClick(product)
    }
}
