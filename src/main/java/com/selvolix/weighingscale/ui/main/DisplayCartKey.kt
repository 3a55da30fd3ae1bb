/*
 * Builds a display cart item key, scaling weight and money to integers.
 */
package com.selvolix.weighingscale.ui.main

internal fun displayCartKey(it: CustomerDisplayCartItem) = "${it.name}:${it.quantity}:${(it.weight * 1000).toInt()}:${(it.price * 100).toInt()}:${(it.totalPrice * 100).toInt()}"
