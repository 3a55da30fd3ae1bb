/*
 * Suspend block that logs a caught exception's message on the activity.
 */
package com.selvolix.weighingscale.ui.customerscreen

import kotlinx.coroutines.CoroutineScope

private class LogLaunchError(
    private val activity: CustomerDisplayDebugActivity,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null exception message is interpolated as the text null.
        activity.appendLog("✗ 发生异常: ${e.message}")
    }
}
