/*
 * Joins every label's printer commands into one byte stream and sends it as a single job. It tries
 * USB first, then the network, and finally saves the bytes to a file. The outcome is reported once
 * through onResult on the main dispatcher, with the label count on success.
 */
package com.selvolix.weighingscale.service

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun printStoreCodeLabelsJob(
    labels: List<StoreCodeLabel>,
    labelPrinterService: LabelPrinterService,
    onResult: (Boolean, String) -> Unit
) {
    try {
        // 连接所有标签的命令，一次性发送
        val allCommands = ByteArrayOutputStream()
        labels.forEach { label ->
            val cmd = labelPrinterService.generateStoreCodeLabelCommands(label)
            allCommands.write(cmd)
        }
        val finalBytes = allCommands.toByteArray()

        // A thrown USB send error counts as failure, so the fallback path still runs.
        val success = runCatching { labelPrinterService.sendViaUsb(finalBytes) }.getOrDefault(false)
        if (success) {
            withContext(Dispatchers.Main) { onResult(true, "USB打印成功，共打印 ${labels.size} 张标签") }
        } else {
            val settings = labelPrinterService.config
            var fallbackSuccess = false
            // Network is tried when it is the configured connection type, or whenever an IP
            // address is set, even in USB mode.
            if (settings.connectionType == ConnectionType.NETWORK || settings.ipAddress.isNotEmpty()) {
                fallbackSuccess = runCatching { labelPrinterService.sendViaNetwork(finalBytes) }.getOrDefault(false)
            }
            if (fallbackSuccess) {
                withContext(Dispatchers.Main) { onResult(true, "网络打印成功，共打印 ${labels.size} 张标签") }
            } else {
                // Keeps the unsent bytes before reporting failure.
                labelPrinterService.saveToFile(finalBytes, "store_code_failed")
                withContext(Dispatchers.Main) { onResult(false, "打印失败，请检查USB连接/打印机电源/IP配置") }
            }
        }
    } catch (e: Exception) {
        // This catches errors from command generation or file saving, since send errors are
        // already turned into false by runCatching.
        withContext(Dispatchers.Main) { onResult(false, "打印异常: ${e.message}") }
    }
}
