/*
 * Callback that sends the current exchange quantity minus one to the view model; nothing is
 * bounded here, so 1 becomes 0.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.State

// ── 减少换购数量 ──────────────────────────────────────────────────────
private class DecreaseExchangeQty(
    val viewModel: MainViewModel,
    val exchangeQty: State<Int>
) : () -> Unit {
    override fun invoke() {
        viewModel.onExchangeQuantityChange((exchangeQty.value) - 1)
    }
}
