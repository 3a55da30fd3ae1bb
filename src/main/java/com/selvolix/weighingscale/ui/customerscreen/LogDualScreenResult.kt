/*
 * Suspend block that turns a dual-screen initialization result into a single log line on the
 * activity: a check mark for success and a cross for each kind of failure.
 */
package com.selvolix.weighingscale.ui.customerscreen

import kotlinx.coroutines.CoroutineScope

/**
 * Logs the outcome of the dual screen initialization.
 */
private class LogDualScreenResult(
    private val result: CustomerDisplayHelper.DualScreenResult,
    private val activity: CustomerDisplayDebugActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any other result value reaches the empty else branch and logs nothing.
        when (result) {
            CustomerDisplayHelper.DualScreenResult.SUCCESS ->
                activity.appendLog("✓ 双屏初始化成功!")
            CustomerDisplayHelper.DualScreenResult.NO_SECONDARY_DISPLAY ->
                activity.appendLog("✗ 未检测到副屏")
            CustomerDisplayHelper.DualScreenResult.PERMISSION_DENIED ->
                activity.appendLog("✗ 缺少悬浮窗权限")
            CustomerDisplayHelper.DualScreenResult.FAILED ->
                activity.appendLog("✗ 初始化失败")
            else -> {}
        }
    }
}
