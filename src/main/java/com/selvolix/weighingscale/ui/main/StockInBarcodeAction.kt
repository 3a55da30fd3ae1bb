/*
 * Adapts MainViewModel.stockIn into a three-argument function, forwarding barcode, quantity and a
 * callback taking a Boolean and a nullable String unchanged.
 */
package com.selvolix.weighingscale.ui.main

internal class StockInBarcodeAction(
    private val viewModel: MainViewModel,
) : Function3<String, Int, Function2<Boolean, String?, Unit>, Unit> {
    override fun invoke(
        barcode: String,
        quantity: Int,
        callback: Function2<Boolean, String?, Unit>,
    ) {
        viewModel.stockIn(barcode, quantity, callback)
    }
}
