/*
 * Adapts MainViewModel.generateStoreCode into a four-argument function object, forwarding barcode,
 * production date, quantity and the StoreCodeResult callback unchanged and in the same order.
 */
package com.selvolix.weighingscale.ui.main

internal class GenerateStoreCodeAction(
    private val viewModel: MainViewModel,
) : Function4<String, String, Int, Function1<MainViewModel.StoreCodeResult, Unit>, Unit> {
    override fun invoke(
        barcode: String,
        productionDate: String,
        quantity: Int,
        callback: Function1<MainViewModel.StoreCodeResult, Unit>,
    ) {
        viewModel.generateStoreCode(barcode, productionDate, quantity, callback)
    }
}
