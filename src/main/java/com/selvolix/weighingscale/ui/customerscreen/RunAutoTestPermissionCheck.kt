/*
 * Logs the heading for test 1, the overlay-permission check.
 */
package com.selvolix.weighingscale.ui.customerscreen

fun CustomerDisplayDebugActivity.runAutoTestPermissionCheck() {
    appendLog("测试1: 检查悬浮窗权限")
}
