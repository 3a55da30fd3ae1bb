package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

/**
 * No-op callback used within ProductsPage
 */
internal object NoPrintLabels : (List<Product>) -> Unit {
    /**
     * Ignores the given list; an empty list is ignored the same way.
     */
    override fun invoke(it: List<Product>) {}
}
