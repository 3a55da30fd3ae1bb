/*
 * Forwards a suspended order's number unchanged to the view model for deletion.
 */
package com.selvolix.weighingscale.ui.main

class DeleteSuspendedOrderHandler(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(orderNo: String) {
        viewModel.deleteSuspendedOrder(orderNo)
    }
}
