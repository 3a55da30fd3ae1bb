/*
 * Adapts MainViewModel.stockInProduct, the Product-based counterpart of StockInBarcodeAction,
 * forwarding the product, quantity and the (Boolean, String?) callback unchanged and in order.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Product

internal class StockInProductAction(
    private val viewModel: MainViewModel,
) : Function3<Product, Int, Function2<Boolean, String?, Unit>, Unit> {
    override fun invoke(
        product: Product,
        quantity: Int,
        callback: Function2<Boolean, String?, Unit>,
    ) {
        viewModel.stockInProduct(product, quantity, callback)
    }
}
