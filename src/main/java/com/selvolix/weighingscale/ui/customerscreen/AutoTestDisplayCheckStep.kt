/*
 * Logs the second test's heading, opened by a newline.
 */
package com.selvolix.weighingscale.ui.customerscreen

private suspend fun CustomerDisplayDebugActivity.autoTestDisplayCheckStep() {
    appendLog("\n测试2: 检测显示器")
}
