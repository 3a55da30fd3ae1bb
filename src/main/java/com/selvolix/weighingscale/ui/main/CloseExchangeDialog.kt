/*
 * Callback that forwards a close request for the exchange dialog to the view model's
 * onCloseExchangeDialog.
 */
package com.selvolix.weighingscale.ui.main

// ── 关闭换购弹窗 ──────────────────────────────────────────────────────
private class CloseExchangeDialog(
    val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onCloseExchangeDialog()
    }
}
