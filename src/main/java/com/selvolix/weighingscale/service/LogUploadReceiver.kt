/*
 * Handles alarm and boot broadcasts for automatic log upload. Each broadcast that comes with a
 * context first reschedules the next alarm. Only the upload alarm action or a boot action then
 * goes on to an upload check. That check runs on a background thread, and goAsync keeps the
 * broadcast alive until the work ends.
 */
package com.selvolix.weighingscale.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LogUploadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        val appContext = context.applicationContext

        // 收到广播即续下一次闹钟
        LogAutoUploader.scheduleNext(appContext)

        val isAutoAlarm = intent?.action == "com.selvolix.weighingscale.action.AUTO_UPLOAD_LOG"
        val isBootAction = intent?.action == Intent.ACTION_BOOT_COMPLETED
            || intent?.action == "com.htc.intent.action.QUICKBOOT_POWERON"
            || intent?.action == "android.intent.action.QUICKBOOT_POWERON"

        // Other actions still reschedule the alarm above but upload nothing.
        if (!isAutoAlarm && !isBootAction) return

        val pending = goAsync()
        Thread {
            try {
                val triggerType = if (isAutoAlarm) "定时闹钟" else "开机补传"
                LogAutoUploader.uploadIfDue(appContext, triggerType)
            } catch (e: Exception) {
                AppLogCollector.e(TAG, "【日志自动上传】广播处理异常", e)
            } finally {
                // finish runs even after a failure, so the pending broadcast is always released.
                pending.finish()
            }
        }.start()
    }

    companion object {
        private const val TAG = "LogUploadReceiver"
    }
}
