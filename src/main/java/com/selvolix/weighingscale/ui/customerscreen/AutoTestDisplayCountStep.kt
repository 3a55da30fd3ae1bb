/*
 * Logs how many displays were found; a null array counts as zero.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.view.Display

private suspend fun CustomerDisplayDebugActivity.autoTestDisplayCountStep(displays: Array<Display>?) {
    appendLog("  检测到 ${displays?.size ?: 0} 个显示器")
}
