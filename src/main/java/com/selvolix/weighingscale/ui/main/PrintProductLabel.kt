/*
 * Product callback that forwards a single product to the view model's label printing.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Product

internal class PrintProductLabel(
    private val viewModel: MainViewModel,
) : (Product) -> Unit {
    override fun invoke(product: Product) = viewModel.printProductLabel(product)
}
