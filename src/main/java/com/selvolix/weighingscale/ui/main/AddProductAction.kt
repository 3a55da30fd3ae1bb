/*
 * Callable product handler; the cart add runs inside the callback given to addProductWithSync, so
 * that method decides when it happens.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Product

/**
 * 添加商品动作
 */
class AddProductAction(
    private val viewModel: MainViewModel
) : (Product) -> Unit {
    override fun invoke(product: Product) {
            // 同步添加商品，并在回调中将该商品加入购物车
            viewModel.addProductWithSync(product) {
                viewModel.addToCart(product)
            }
    }
}
