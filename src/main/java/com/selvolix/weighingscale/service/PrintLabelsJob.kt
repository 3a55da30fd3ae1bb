/*
 * Concatenates every label's commands into one buffer, then tries USB, then network if the
 * configuration allows it, and reports the outcome through the callback on the main dispatcher. A
 * transport that returns false or throws counts as failed and falls through to the next step. If
 * neither transport succeeds, the commands are written to a file and a failure message is
 * reported. Exceptions outside the two send attempts, such as during command generation or file
 * saving, become an error message.
 */
package com.selvolix.weighingscale.service

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Labels print job from printLabels: generate commands and send via USB or network,
 * saving the commands to a file when both fail.
 */

suspend fun printLabelsJob(
    service: LabelPrinterService,
    labels: List<PriceLabel>,
    callback: (Boolean, String) -> Unit
) {
    try {
        // Label commands are joined in list order so a single send prints the whole batch; an
        // empty list gives an empty buffer.
        val commands = labels.flatMap { service.generateLabelCommands(it).asIterable() }.toByteArray()

        // Try USB first
        val usbSuccess = try {
            service.sendViaUsb(commands)
        } catch (t: Throwable) {
            Log.w(service.TAG, "USB print attempt failed: ${t.message}")
            // A throw becomes false, so the network attempt still runs.
            false
        }
        if (usbSuccess) {
            Log.i(service.TAG, "${labels.size} labels printed via USB successfully")
            withContext(Dispatchers.Main) { callback(true, "成功打印${labels.size}张价签（数据线）") }
            return
        }

        // Try network
        if (service.config.connectionType == ConnectionType.NETWORK || service.config.ipAddress.isNotEmpty()) {
            Log.d(service.TAG, "USB not available, trying network...")
            val networkSuccess = try {
                service.sendViaNetwork(commands)
            } catch (t: Throwable) {
                Log.e(service.TAG, "Network print failed: ${t.message}")
                false
            }
            if (networkSuccess) {
                Log.i(service.TAG, "${labels.size} labels printed via Network successfully")
                withContext(Dispatchers.Main) { callback(true, "成功打印${labels.size}张价签（网络）") }
                return
            }
        }

        // Save to file as fallback
        service.saveToFile(commands, "label_failed")
        Log.e(service.TAG, "All print methods failed for ${labels.size} labels")
        withContext(Dispatchers.Main) {
            callback(false, "打印失败，请检查：1)USB线是否连接 2)打印机是否开启 3)设置中IP配置是否正确")
        }

    } catch (e: Exception) {
        Log.e(service.TAG, "Print error: ${e.message}", e)
        withContext(Dispatchers.Main) {
            callback(false, "打印异常: ${e.message}")
        }
    }
}
