/*
 * Adapts a delivery-order callback to MainViewModel.rejectDelivery, passing along only the order's
 * id.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.ui.pages.DeliveryOrder

class RejectDeliveryHandler(private val viewModel: MainViewModel) : (DeliveryOrder) -> Unit {
    override fun invoke(delivery: DeliveryOrder) {
        viewModel.rejectDelivery(delivery.id)
    }
}
