/*
 * Adapts a delivery-order callback to MainViewModel.acceptDelivery, passing only the order's id
 * onward.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.ui.pages.DeliveryOrder

class AcceptDeliveryHandler(private val viewModel: MainViewModel) : (DeliveryOrder) -> Unit {
    override fun invoke(delivery: DeliveryOrder) {
        viewModel.acceptDelivery(delivery.id)
    }
}
