/*
 * Forwards a status change for a delivery order to MainViewModel.updateDeliveryStatus, identifying
 * the order by its id and not the whole object.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.ui.pages.DeliveryOrder
import com.selvolix.weighingscale.ui.pages.DeliveryStatus

class DeliveryStatusHandler(private val viewModel: MainViewModel) : (DeliveryOrder, DeliveryStatus) -> Unit {
    override fun invoke(delivery: DeliveryOrder, status: DeliveryStatus) {
        viewModel.updateDeliveryStatus(delivery.id, status)
    }
}
