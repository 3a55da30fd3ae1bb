/*
 * Callback for a list of products that ignores the list and does nothing.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

internal object ProductListTableListNoOp : Function1<List<Product>, Unit> {

    override operator fun invoke(it: List<Product>) {
    }
}
