/*
 * Order callback that passes the order unchanged to the view model's receipt printing.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Order

internal class PrintOrderReceipt(
    private val viewModel: MainViewModel,
) : (Order) -> Unit {
    override fun invoke(order: Order) = viewModel.printOrderReceipt(order)
}
