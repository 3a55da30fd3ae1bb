/*
 * Logs a launch failure, followed by the exception's message.
 */
package com.selvolix.weighingscale.ui.customerscreen

fun CustomerDisplayDebugActivity.runAutoTestLaunchFailed(e: Exception) {
    appendLog("  ✗ 启动失败: ${e.message}")
}
