/*
 * Composable label for paying for the exchange separately, showing the quantity and the total
 * price.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.selvolix.weighingscale.data.model.ExchangeEvent

// ── 单独收款并换购 ────────────────────────────────────────────────────
private class ExchangeSeparateLabel(
    val exchangeQty: State<Int>,
    val exchangeEvent: State<ExchangeEvent?>
) {
    @Composable
    fun RowScope.invoke() {
        // Requires a non-null exchange event; quantity 3 at price 2.5 reads 3 件 ¥7.50, the total
        // formatted to two decimals.
        Text("单独收款并换购 ${exchangeQty.value} 件 ¥${String.format("%.2f", exchangeEvent.value!!.exchange_price * exchangeQty.value)}")
    }
}
