/*
 * Logs the third test's heading, opened by a newline.
 */
package com.selvolix.weighingscale.ui.customerscreen

private suspend fun CustomerDisplayDebugActivity.autoTestFindSecondaryStep() {
    appendLog("\n测试3: 查找副屏")
}
