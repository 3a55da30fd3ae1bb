/*
 * Product callback that delegates to promoteProductToFormal on the view model with no extra logic.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Product

internal class PromoteProductToFormal(
    private val viewModel: MainViewModel,
) : (Product) -> Unit {
    override fun invoke(product: Product) = viewModel.promoteProductToFormal(product)
}
