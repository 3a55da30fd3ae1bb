package com.selvolix.weighingscale.ui.main

import android.util.Log

import com.selvolix.weighingscale.service.AppLogCollector

/**
 * Only logs the outcome; it sets no toast and changes no UI state.
 */
class PrintReceiptCallback(private val model: MainViewModel) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        Log.d(model.TAG, "Print receipt with template: $success - $msg")
        AppLogCollector.i(model.TAG, "[小票] printReceipt 回调: success=$success, msg=$msg")
    
}
}
