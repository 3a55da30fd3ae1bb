/*
 * Suspend block that switches the activity's progress state off, the counterpart of
 * setProgress(true) in StartPresentationLog.
 */
package com.selvolix.weighingscale.ui.customerscreen

import kotlinx.coroutines.CoroutineScope

private class StopProgress(
    private val activity: CustomerDisplayDebugActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.setProgress(false)
    }
}
