package com.selvolix.weighingscale.ui.main

import android.util.Log

import com.selvolix.weighingscale.service.AppLogCollector
import kotlinx.coroutines.flow.update

/**
 * Logs the outcome and puts it in the status message that the main screen shows.
 */
class PrintReceiptCallback(private val model: MainViewModel) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        Log.d(model.TAG, "Print receipt with template: $success - $msg")
        AppLogCollector.i(model.TAG, "[小票] printReceipt 回调: success=$success, msg=$msg")
        model._uiState.update { it.copy(statusMessage = if (success) "打印成功" else "打印失败: $msg") }
}
}
