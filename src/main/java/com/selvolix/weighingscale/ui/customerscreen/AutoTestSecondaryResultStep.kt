/*
 * Logs whether a secondary display was found: its name, ID and validity when present, or a single
 * failure line when null.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.view.Display

private suspend fun CustomerDisplayDebugActivity.autoTestSecondaryResultStep(secondaryDisplay: Display?) {
    if (secondaryDisplay != null) {
        appendLog("  ✓ 找到副屏: ${secondaryDisplay.name}")
        appendLog("    Display ID: ${secondaryDisplay.displayId}")
        appendLog("    有效: ${secondaryDisplay.isValid}")
    } else {
        appendLog("  ✗ 未找到副屏")
    }
}
