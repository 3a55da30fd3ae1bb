/*
 * Product callback that ignores the product it gets and does nothing.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

internal object ProductListTableProductNoOp4 : Function1<Product, Unit> {

    override operator fun invoke(it: Product) {
    }
}
