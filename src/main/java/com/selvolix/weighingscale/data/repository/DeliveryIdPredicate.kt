/*
 * A function object that matches a DeliveryOrder whose id exactly equals the given deliveryId. It
 * can be passed to filter, find or similar calls.
 */
package com.selvolix.weighingscale.data.repository

import com.selvolix.weighingscale.ui.pages.DeliveryOrder

class DeliveryIdPredicate(val deliveryId: String) : (DeliveryOrder) -> Boolean {
  override fun invoke(delivery: DeliveryOrder): Boolean = delivery.id == deliveryId
}
