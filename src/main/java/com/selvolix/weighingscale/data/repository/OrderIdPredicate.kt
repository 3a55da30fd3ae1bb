/*
 * A function object that matches an Order whose id exactly equals the given orderId.
 */
package com.selvolix.weighingscale.data.repository

import com.selvolix.weighingscale.data.model.Order

class OrderIdPredicate(val orderId: String) : (Order) -> Boolean {
  override fun invoke(order: Order): Boolean = order.id == orderId
}
