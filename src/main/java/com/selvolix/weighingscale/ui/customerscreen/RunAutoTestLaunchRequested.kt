/*
 * Logs that the launch request was sent and what to check on each screen.
 */
package com.selvolix.weighingscale.ui.customerscreen

fun CustomerDisplayDebugActivity.runAutoTestLaunchRequested() {
    appendLog("  ✓ 已发送启动请求")
    appendLog("  → 请查看副屏是否显示客显屏内容")
    appendLog("  → 主屏应保持调试页面")
}
