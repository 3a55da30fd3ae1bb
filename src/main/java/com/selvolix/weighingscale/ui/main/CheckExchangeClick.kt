/*
 * Click callback that forwards to the view model's checkExchange and holds no state of its own.
 */
package com.selvolix.weighingscale.ui.main

// ── 查询换购资格 ──────────────────────────────────────────────────────
private class CheckExchangeClick(
    val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.checkExchange()
    }
}
