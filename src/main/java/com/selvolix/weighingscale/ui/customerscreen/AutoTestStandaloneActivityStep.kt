/*
 * Logs the fourth test's heading and the given secondary display's ID; it starts nothing itself.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.view.Display

private suspend fun CustomerDisplayDebugActivity.autoTestStandaloneActivityStep(
    secondaryDisplay: Display
) {
    appendLog("\n测试4: 启动客显屏Activity（独立模式）")
    appendLog("  副屏 Display ID: ${secondaryDisplay.displayId}")
}
