/*
 * Text-change callback that forwards each new barcode string unchanged to the view model's
 * onExchangeBarcodeChange.
 */
package com.selvolix.weighingscale.ui.main

// ── 条码输入 ──────────────────────────────────────────────────────────
private class ExchangeBarcodeChange(
    val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.onExchangeBarcodeChange(it)
    }
}
