/*
 * Keyboard action callback that runs the same checkExchange call as CheckExchangeClick, ignoring
 * the action scope it receives.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.text.KeyboardActionScope

// ── 键盘动作触发查询 ──────────────────────────────────────────────────
private class CheckExchangeOnKeyboardDone(
    val viewModel: MainViewModel
) : (KeyboardActionScope) -> Unit {
    override fun invoke(it: KeyboardActionScope) {
        viewModel.checkExchange()
    }
}
