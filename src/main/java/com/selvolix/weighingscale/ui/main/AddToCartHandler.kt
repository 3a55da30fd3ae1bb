/*
 * Passes a product, its optional custom weight and a quantity to MainViewModel.addToCart
 * unchanged, so a null weight stays null.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Product

class AddToCartHandler(
    private val viewModel: MainViewModel
) : (Product, Double?, Int) -> Unit {
    override fun invoke(product: Product, customWeight: Double?, customQuantity: Int) {
        viewModel.addToCart(product, customWeight, customQuantity)
    }
}
