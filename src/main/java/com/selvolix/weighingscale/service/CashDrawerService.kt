/*
 * Opens a cash drawer directly. openDrawer first tries the configured serial port, then falls back
 * to requestCashDrawerDirectOpen, and reports the outcome on the main thread. The work runs on an
 * IO scope with a SupervisorJob, so one failed open does not cancel later ones. release cancels
 * that scope.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 钱箱服务（无小票打印机时直连钱箱）
 * 配置了串口时先走串口发 ESC p，否则/失败时交给 ChinaCashDrawerController 逐方式尝试（USB Host / 串口 / USB转串口）。
 */
class CashDrawerService(
    internal val context: Context,
    private val enabled: Boolean,
    private val serialConfig: SerialConfig?
) {
    private val TAG = "CashDrawerService"
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile
    internal var _isOpen = false

    data class DrawerCommandTestResult(
        val success: Boolean,
        val method: String,
        val message: String
    )

    data class CashDrawerDiagnosticReport(
        val lines: List<String>
    )

    /** onResult(成功与否, 方式/原因) 在主线程回调 */
    fun openDrawer(onResult: (success: Boolean, method: String) -> Unit) {
        /**
         * This early return calls onResult at once on the caller's thread, not through the main
         * dispatcher.
         */
        if (!enabled) {
            onResult(false, "钱箱未启用")
            return
        }
        scope.launch {
            try {
                // Short-circuits: the serial path runs only when serialConfig is set. The
                // direct-open fallback runs only if the serial path fails, so result is null when
                // serial succeeds.
                val serialOk = serialConfig != null && openViaSerial(serialConfig)
                val result = if (serialOk) null else requestCashDrawerDirectOpen()
                AppLogCollector.i(TAG, "[钱箱] 直连结果: serial=$serialOk ${result?.method} ${result?.message}")
                // All reporting is switched to the main thread before onResult or the report
                // helpers are called.
                withContext(Dispatchers.Main) {
                    when {
                        serialOk -> openDrawerSuccessReport(onResult, true, "串口 ${serialConfig?.devicePath}")
                        result?.success == true -> openDrawerSuccessReport(onResult, true, result.method)
                        else -> onResult(false, result?.message ?: "")
                    }
                }
            } catch (e: Exception) {
                AppLogCollector.e(TAG, "[钱箱] 打开异常", e)
                withContext(Dispatchers.Main) { openDrawerFailureReport(onResult) }
            }
        }
    }

    private fun openViaSerial(cfg: SerialConfig): Boolean {
        val helper = CashDrawerSerialHelper(context)
        return try {
            // An out-of-range parity index falls back to NONE instead of throwing.
            val params = CashDrawerSerialHelper.SerialParams(
                baudRate = cfg.baudRate,
                dataBits = cfg.dataBits,
                stopBits = cfg.stopBits,
                parity = CashDrawerSerialHelper.Parity.values().getOrElse(cfg.parity) { CashDrawerSerialHelper.Parity.NONE }
            )
            // The drawer command is sent only if the port opened, and the helper is released in
            // finally on every path, including exceptions.
            helper.openPort(cfg.devicePath, params) && helper.openDrawer()
        } finally {
            helper.release()
        }
    }

    fun release() {
        // Cancelling the scope drops in-flight opens, so their onResult may never be called.
        scope.cancel()
    }
}
