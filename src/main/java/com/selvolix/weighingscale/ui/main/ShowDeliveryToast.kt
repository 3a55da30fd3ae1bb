/*
 * Delivery callback that only shows a short toast with the order's deliveryNo and changes no
 * state.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.widget.Toast
import com.selvolix.weighingscale.ui.pages.DeliveryOrder

private class ShowDeliveryToast(
    private val context: Context,
) : (DeliveryOrder) -> Unit {
    override fun invoke(delivery: DeliveryOrder) {
        Toast.makeText(context, "配送单: ${delivery.deliveryNo}", Toast.LENGTH_SHORT).show()
    }
}
