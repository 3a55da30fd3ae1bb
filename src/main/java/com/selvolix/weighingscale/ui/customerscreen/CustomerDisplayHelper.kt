/*
 * Detects a secondary display for a customer-facing screen, reports the outcome as a
 * DualScreenResult, describes every attached display, and starts an activity on a chosen display.
 * initializeDualScreen checks overlay permission, reads the DisplayManager's display array, logs
 * it, asks findSecondaryDisplay for a candidate, and passes that Display to the callback only on
 * SUCCESS. hasSecondaryDisplay runs the same selection without the permission check or logging.
 * The object keeps no state besides TAG, so its methods can be called in any order.
 * launchActivityOnDisplay needs only a display id, such as the one from the found Display.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Display

object CustomerDisplayHelper {

    private const val TAG = "CustomerDisplayHelper"

    /**
     * 双屏初始化结果
     */
    enum class DualScreenResult {
        SUCCESS,
        NO_SECONDARY_DISPLAY,
        PERMISSION_DENIED,
        FAILED
    }

    /**
     * 初始化双屏显示系统
     * @param activity 当前Activity
     * @param onSecondaryDisplayFound 找到副屏时的回调
     * @return 初始化结果
     */
    fun initializeDualScreen(
        activity: Activity,
        onSecondaryDisplayFound: ((Display) -> Unit)? = null
    ): DualScreenResult {
        // The callback runs inside this try. An exception thrown by the caller's callback
        // therefore turns a found display into FAILED.
        try {
            // 检查悬浮窗权限
            if (!Settings.canDrawOverlays(activity)) {
                Log.w(TAG, "缺少悬浮窗权限")
                // The permission check runs first, so a device with only one screen still reports
                // PERMISSION_DENIED rather than NO_SECONDARY_DISPLAY.
                return DualScreenResult.PERMISSION_DENIED
            }

            // 获取DisplayManager
            val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            if (displayManager == null) {
                Log.e(TAG, "无法获取DisplayManager")
                return DualScreenResult.FAILED
            }

            // 获取所有显示器
            val displays = displayManager.displays
            if (displays == null || displays.isEmpty()) {
                Log.e(TAG, "没有检测到任何显示器")
                // A null or empty array is reported the same way as "only one display", not as
                // FAILED.
                return DualScreenResult.NO_SECONDARY_DISPLAY
            }

            // 输出所有显示器信息
            logDisplays(displays)

            // 查找副屏
            val secondaryDisplay = findSecondaryDisplay(displays)

            // isValid is checked again here, after the search. A display can become invalid once
            // it is removed.
            if (secondaryDisplay != null && secondaryDisplay.isValid) {
                Log.i(TAG, "找到副屏: ${secondaryDisplay.name} (${secondaryDisplay.displayId})")
                // The callback runs synchronously before SUCCESS is returned. A null callback is
                // skipped, and the result is still SUCCESS.
                onSecondaryDisplayFound?.invoke(secondaryDisplay)
                return DualScreenResult.SUCCESS
            } else {
                Log.w(TAG, "未找到有效的副屏 (显示器数量: ${displays.size})")
                return DualScreenResult.NO_SECONDARY_DISPLAY
            }

        } catch (e: Exception) {
            Log.e(TAG, "初始化双屏时发生异常: ${e.message}", e)
            return DualScreenResult.FAILED
        }
    }

    /**
     * 查找副屏
     * 按优先级：FLAG_PRESENTATION > 非私有 > 第二个显示器
     */
    fun findSecondaryDisplay(displays: Array<Display>): Display? {
        // A single display gives null even if it is not the default one. Three passes are tried in
        // order: a non-default display with FLAG_PRESENTATION, then a non-default display with
        // FLAG_PRIVATE clear, then index 1. Every pass requires isValid, and the first match in
        // array order wins.
        if (displays.size < 2) {
            Log.d(TAG, "只有 ${displays.size} 个显示器，不足以支持双屏")
            return null
        }

        // 1. 优先查找带有 FLAG_PRESENTATION 标志的显示器
        displays.forEach { display ->
            if (display.displayId != Display.DEFAULT_DISPLAY &&
                (display.flags and Display.FLAG_PRESENTATION) != 0 &&
                display.isValid
            ) {
                Log.d(TAG, "找到副屏(FLAG_PRESENTATION): ${display.displayId} - ${display.name}")
                // forEach is inline, so this return exits findSecondaryDisplay itself, not just
                // the lambda. That is why later passes never run once a match is found.
                return display
            }
        }

        // 2. 查找任意非私有(0x4)的副屏（排除主屏幕和私有显示器）
        displays.forEach { display ->
            if (display.displayId != Display.DEFAULT_DISPLAY &&
                (display.flags and Display.FLAG_PRIVATE) == 0 &&
                display.isValid
            ) {
                Log.d(TAG, "找到副屏(非私有): ${display.displayId} - ${display.name}")
                return display
            }
        }

        // 3. 如果存在第二个显示器，直接使用
        if (displays.size > 1 && displays[1].isValid) {
            Log.d(TAG, "使用第二个显示器作为副屏: ${displays[1].displayId} - ${displays[1].name}")
            return displays[1]
        }

        // Reached only when no pass matched, for example when index 1 is invalid and no other
        // non-default display qualifies.
        return null
    }

    /**
     * 检查是否有副屏
     */
    fun hasSecondaryDisplay(context: Context): Boolean {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return false
        // No overlay-permission check happens here. This can return true while
        // initializeDualScreen returns PERMISSION_DENIED.
        val displays = displayManager.displays ?: return false
        return findSecondaryDisplay(displays) != null
    }

    /**
     * 获取所有显示器信息
     */
    fun getAllDisplaysInfo(context: Context): List<DisplayInfo> {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return emptyList()
        // A missing DisplayManager or a null array gives an empty list rather than an exception.
        val displays = displayManager.displays ?: return emptyList()

        return displays.map { display ->
            val mode = display.mode
            // Size and refresh rate come from the current mode when there is one, otherwise from
            // the Display getters. isSecondary reflects only FLAG_PRESENTATION, so a display picked by
            // findSecondaryDisplay's later passes can still show false here.
            DisplayInfo(
                displayId = display.displayId,
                name = display.name,
                isPrimary = display.displayId == Display.DEFAULT_DISPLAY,
                isValid = display.isValid,
                flags = display.flags,
                width = mode?.physicalWidth ?: display.width,
                height = mode?.physicalHeight ?: display.height,
                refreshRate = mode?.refreshRate ?: display.refreshRate,
                isSecondary = (display.flags and Display.FLAG_PRESENTATION) != 0,
                isPrivate = (display.flags and Display.FLAG_PRIVATE) != 0
            )
        }
    }

    /**
     * 显示器信息数据类
     */
    data class DisplayInfo(
        val displayId: Int,
        val name: String,
        val isPrimary: Boolean,
        val isValid: Boolean,
        val flags: Int,
        val width: Int,
        val height: Int,
        val refreshRate: Float,
        val isSecondary: Boolean,
        val isPrivate: Boolean
    )

    /**
     * 辅助函数：输出所有显示器信息
     */
    private fun logDisplays(displays: Array<Display>) {
        Log.d(TAG, "=== 检测到 ${displays.size} 个显示器 ===")
        displays.forEachIndexed { index, display ->
            val flagsStr = buildString {
                if ((display.flags and Display.FLAG_SECURE) != 0) append("SECURE ")
                if ((display.flags and Display.FLAG_PRIVATE) != 0) append("PRIVATE ")
                if ((display.flags and Display.FLAG_PRESENTATION) != 0) append("PRESENTATION ")
            }
            Log.d(TAG, "  [$index] Display ${display.displayId}: ${display.name}")
            Log.d(TAG, "       isValid=${display.isValid}, isPrimary=${display.displayId == Display.DEFAULT_DISPLAY}")
            Log.d(TAG, "       flags=0x${Integer.toHexString(display.flags)} [$flagsStr]")

            // 获取分辨率
            val mode = display.mode
            if (mode != null) {
                Log.d(TAG, "       分辨率: ${mode.physicalWidth}x${mode.physicalHeight} @ ${mode.refreshRate}Hz")
            } else {
                Log.d(TAG, "       分辨率: ${display.width}x${display.height} @ ${display.refreshRate}Hz")
            }
        }
    }

    /**
     * 在指定显示器上启动Activity
     */
    fun launchActivityOnDisplay(
        context: Context,
        activityClass: Class<*>,
        displayId: Int
    ) {
        try {
            val intent = Intent(context, activityClass).apply {
                // A non-Activity context, such as the application context, can only start an
                // activity with NEW_TASK.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // 添加目标显示器信息
                putExtra("target_display_id", displayId)
                putExtra("launch_on_specific_display", true)
            }

            // 使用ActivityOptions在指定显示上启动 (API 26+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val options = ActivityOptions.makeBasic()
                // Below API 26 the intent is started without options, so the system chooses the
                // display.
                options.launchDisplayId = displayId
                context.startActivity(intent, options.toBundle())
            } else {
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            // Failures, such as an activity missing from the manifest, are only logged. The caller
            // gets no result, so a failed launch is silent.
            Log.e(TAG, "启动Activity失败: ${e.message}", e)
        }
    }
}
