/*
 * Logs that there are too few secondary displays to run the test.
 */
package com.selvolix.weighingscale.ui.customerscreen

fun CustomerDisplayDebugActivity.runAutoTestInsufficientDisplays() {
    appendLog("  ✗ 副屏数量不足，无法进行测试")
}
