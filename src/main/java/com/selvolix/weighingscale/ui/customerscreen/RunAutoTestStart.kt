/*
 * Marks the test as running, shows progress and logs the start banner.
 */
package com.selvolix.weighingscale.ui.customerscreen

fun CustomerDisplayDebugActivity.runAutoTestStart() {
    isTestRunning = true
    setProgress(true)
    appendLog("=== 开始自动测试 ===\n")
}
