/*
 * Suspend block that switches the activity's progress state on, then logs a header line for the
 * presentation-mode launch.
 */
package com.selvolix.weighingscale.ui.customerscreen

import kotlinx.coroutines.CoroutineScope

private class StartPresentationLog(
    private val activity: CustomerDisplayDebugActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.setProgress(true)
        activity.appendLog("=== 启动Presentation模式 ===")
    }
}
