/*
 * Composable button label that shows the exchange total for adding the exchange to the cart,
 * settled together with the order.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.selvolix.weighingscale.data.model.ExchangeEvent

// ── 加入购物车（统一结算） ────────────────────────────────────────────
private class AddToCartLabel(
    val exchangeEvent: State<ExchangeEvent?>,
    val exchangeQty: State<Int>
) {
    @Composable
    fun RowScope.invoke() {
        // The non-null assertion needs an exchange event loaded before this is composed; price 3.5
        // with quantity 2 shows ¥7.00.
        Text("🛒 加入购物车（¥${String.format("%.2f", exchangeEvent.value!!.exchange_price * exchangeQty.value)}），随单统一结算")
    }
}
