/*
 * Finishes a receipt print job. On failure it saves the command bytes and reports an error through
 * the callback. Otherwise it sends a cut over the configured connection and reports success,
 * naming the drawer when openDrawer is set.
 */
package com.selvolix.weighingscale.service

import android.util.Log

/**
 * printReceipt 收尾判定：根据发送结果切纸，并通过回调给出成功/失败结果与诊断日志。
 */
internal suspend fun ReceiptPrinterService.finishPrintReceipt(
    success: Boolean, openDrawer: Boolean,
    callback: (Boolean, String) -> Unit, commands: ByteArray
) {
    if (!success) {
        saveToFile(commands, "receipt_failed")
        AppLogCollector.e(TAG, "[小票] 小票打印失败（USB/网络发送均失败），已保存到 receipt_failed")
        callback(false, "打印失败，请检查USB连接和权限")
        return
    }

    // A connection type other than NETWORK or USB gets no cut command but still reports success.
    if (config.connectionType == ConnectionType.NETWORK) {
        outputStream?.write(byteArrayOf(0x1D, 0x56, 0x00)) // Full cut
        outputStream?.flush()
    } else if (config.connectionType == ConnectionType.USB) {
        sendViaUsb(byteArrayOf(0x1D, 0x56, 0x00)) // Full cut via USB
    }

    Log.i(TAG, "Receipt printed successfully")
    val successMsg = if (openDrawer) "小票打印成功，钱箱已打开" else "小票打印成功"
    AppLogCollector.i(TAG, "[小票] 小票打印成功")
    callback(true, successMsg)
}
