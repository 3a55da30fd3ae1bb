/*
 * Logs the closing hints, clears isTestRunning and hides progress, undoing runAutoTestStart.
 */
package com.selvolix.weighingscale.ui.customerscreen

fun CustomerDisplayDebugActivity.runAutoTestFinished() {
    appendLog("\n=== 测试完成 ===")
    appendLog("如果副屏未显示内容，请检查：")
    appendLog("1. 副屏是否正确连接")
    appendLog("2. 系统设置中双屏模式是否开启")
    isTestRunning = false
    setProgress(false)
}
