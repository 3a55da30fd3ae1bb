package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

/**
 * No-op callback used within ProductsPage
 */
internal object NoPrintLabel : (Product) -> Unit {
    /**
     * Ignores the given product, so no state changes on this event.
     */
    override fun invoke(it: Product) {}
}
