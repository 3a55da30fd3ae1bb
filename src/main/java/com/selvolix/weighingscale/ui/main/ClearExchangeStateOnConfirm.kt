/*
 * Confirm callback that resets exchange state through clearExchangeState, doing exactly what the
 * dismiss callback does.
 */
package com.selvolix.weighingscale.ui.main

// ── 清空换购状态 ──────────────────────────────────────────────────────
private class ClearExchangeStateOnConfirm(
    val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearExchangeState()
    }
}
