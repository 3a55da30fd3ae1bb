/*
 * Builds a text report of every display known to the activity's displayManager: its id, name,
 * validity, default-display status, flag bits, resolution and refresh rate. It then asks
 * CustomerDisplayHelper.findSecondaryDisplay for a secondary display and, when one is found,
 * writes its id into editTextDisplayId. Any exception replaces the whole report with the failure
 * message, and progress is switched off on both paths.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.view.Display
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 刷新显示器信息
 */
suspend fun CustomerDisplayDebugActivity.refreshDisplayInfo() {
    try {
        // If displayManager is null, displays stays null, so the report shows 0 displays and no
        // secondary display is found.
        val displays: Array<Display>? = withContext(Dispatchers.IO) {
            displayManager?.displays
        }

        val sb = StringBuilder()
        sb.append("=== 显示器信息 ===\n")
        sb.append("检测到 ${displays?.size ?: 0} 个显示器\n\n")

        displays?.forEachIndexed { index, display ->
            sb.append("--- 显示器 $index ---\n")
            sb.append("ID: ${display.displayId}\n")
            sb.append("名称: ${display.name}\n")
            sb.append("有效: ${display.isValid}\n")
            sb.append("主屏: ${display.displayId == Display.DEFAULT_DISPLAY}\n")
            // Raw flag bits as tested by the debug page
            sb.append("标志: 0x${Integer.toHexString(display.flags)} [${buildString {
                if (display.flags and Display.FLAG_SECURE != 0) append("SECURE ")
                if (display.flags and Display.FLAG_PRIVATE != 0) append("PRIVATE ")
                if (display.flags and Display.FLAG_PRESENTATION != 0) append("PRESENTATION ")
            }}]\n")
            // When mode is null, the deprecated width, height and refreshRate getters are used
            // instead.
            val mode = display.mode
            if (mode != null) {
                sb.append("分辨率: ${mode.physicalWidth}x${mode.physicalHeight}\n")
                sb.append("刷新率: ${mode.refreshRate}Hz\n")
            } else {
                @Suppress("DEPRECATION")
                sb.append("分辨率: ${display.width}x${display.height}\n")
                @Suppress("DEPRECATION")
                sb.append("刷新率: ${display.refreshRate}Hz\n")
            }
            sb.append("\n")
        }

        // The helper runs on Dispatchers.Default and is skipped when displays is null.
        val secondaryDisplay = displays?.let {
            withContext(Dispatchers.Default) {
                CustomerDisplayHelper.findSecondaryDisplay(it)
            }
        }
        if (secondaryDisplay != null) {
            sb.append("=== 客显屏状态 ===\n")
            sb.append("已找到副屏: ${secondaryDisplay.name} (${secondaryDisplay.displayId})\n")
            // withContext returns to the caller's dispatcher, so these view writes need the caller
            // on the main thread.
            editTextDisplayId.setText(secondaryDisplay.displayId.toString())
        } else {
            sb.append("=== 客显屏状态 ===\n")
            sb.append("未找到副屏!\n")
            sb.append("提示: 请在系统设置中启用双屏显示\n")
        }

        textViewDisplays.text = sb.toString()
    } catch (e: Exception) {
        textViewDisplays.text = "检测失败: ${e.message}"
    }

    // The catch block does not return, so progress is cleared after both success and failure.
    setProgress(false)
}
