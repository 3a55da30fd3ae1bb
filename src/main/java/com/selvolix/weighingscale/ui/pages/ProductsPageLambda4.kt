package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.ProductCategory

/**
 * No-op callback used within ProductsPage
 */
internal object ProductsPageLambda4 : (ProductCategory) -> Unit {
    /**
     * Ignores the given category, so no state changes on this event.
     */
    override fun invoke(it: ProductCategory) {}
}
