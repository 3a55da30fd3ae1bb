/*
 * Logs a tick or a cross for the overlay-permission result.
 */
package com.selvolix.weighingscale.ui.customerscreen

fun CustomerDisplayDebugActivity.runAutoTestOverlayResult(hasOverlayPermission: Boolean) {
    appendLog(if (hasOverlayPermission) "  ✓ 有权限" else "  ✗ 无权限")
}
