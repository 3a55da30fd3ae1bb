/*
 * Batch counterpart that passes the whole product list to printProductLabels in one call.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Product

internal class PrintProductLabels(
    private val viewModel: MainViewModel,
) : (List<Product>) -> Unit {
    override fun invoke(products: List<Product>) = viewModel.printProductLabels(products)
}
