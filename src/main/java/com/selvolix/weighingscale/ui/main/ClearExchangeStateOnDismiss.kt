/*
 * Dismiss callback that calls clearExchangeState, so dismissing leaves the same cleared exchange
 * state as confirming.
 */
package com.selvolix.weighingscale.ui.main

// ── 清空换购状态 ──────────────────────────────────────────────────────
private class ClearExchangeStateOnDismiss(
    val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearExchangeState()
    }
}
