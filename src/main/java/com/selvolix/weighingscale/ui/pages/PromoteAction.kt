/*
 * Binds a product to a promote callback, passing that product on each time this action runs.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

internal class PromoteAction(private val onPromote: (Product) -> Unit, private val product: Product) : Function0<Unit> {

    override operator fun invoke() {
        onPromote(product)
    }
}
