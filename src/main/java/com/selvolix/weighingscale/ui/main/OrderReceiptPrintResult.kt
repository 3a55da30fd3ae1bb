/*
 * Callback for order-receipt printing: it logs the outcome and turns it into the view model's
 * status message.
 */
package com.selvolix.weighingscale.ui.main

import android.util.Log
import kotlinx.coroutines.flow.update

class OrderReceiptPrintResult(private val viewModel: MainViewModel) {
    operator fun invoke(success: Boolean, msg: String) {
        Log.d(viewModel.TAG, "Print order receipt: $success - $msg")
        // The message is included only on failure.
        viewModel._uiState.update { it.copy(statusMessage = if (success) "打印成功" else "打印失败: $msg") }
    }
}
