/*
 * Passes a cash drawer result to the callback. On failure with a network connection, it first
 * tries once to send the bundled drawer command over the network.
 */
package com.selvolix.weighingscale.service

import android.util.Log

/**
 * Report cash 钱箱操作 result.
 */
fun ReceiptPrinterService.reportCashDrawer(success: Boolean, callback: (Boolean, String) -> Unit) {
    if (success) {
        Log.i(TAG, "钱箱打开成功！")
        callback(true, "钱箱已打开(3层递进策略)")
    } else {
        // 网络模式降级：通过网络发送钱箱命令
        if (config.connectionType == ConnectionType.NETWORK) {
            val networkSuccess = sendViaNetwork(ReceiptPrinterService.BUNDLED_CASH_DRAWER_CMD)
            if (networkSuccess) {
                callback(true, "钱箱已打开(网络模式)")
                // Returns early so the failure callback below is not also invoked.
                return
            }
        }
        callback(false, "钱箱控制失败，请检查: 1)USB打印机连接 2)RJ11钱箱线 3)打印机RJ11口")
    }
}
