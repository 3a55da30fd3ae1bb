/*
 * Callback that sends the current exchange quantity plus one to the view model; no upper limit is
 * checked here.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.State

// ── 增加换购数量 ──────────────────────────────────────────────────────
private class IncreaseExchangeQty(
    val viewModel: MainViewModel,
    val exchangeQty: State<Int>
) : () -> Unit {
    override fun invoke() {
        viewModel.onExchangeQuantityChange((exchangeQty.value) + 1)
    }
}
