package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Product

class AddToCartHandler(private val viewModel: MainViewModel) : (Product, Double?) -> Unit {
    override fun invoke(product: Product, weight: Double?) {
        // A null weight is passed on as is; addToCart decides how it is handled.
        viewModel.addToCart(product, weight)
    }
}
