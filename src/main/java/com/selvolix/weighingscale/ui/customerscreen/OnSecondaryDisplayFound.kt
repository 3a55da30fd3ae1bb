/*
 * Callback that logs the name of a found secondary display on the activity.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.view.Display
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Logs the found secondary display on the main thread.
 */
internal class OnSecondaryDisplayFound(
    private val activity: CustomerDisplayDebugActivity
) : (Display) -> Unit {
    override fun invoke(display: Display) {
        // Launching on Dispatchers.Main lets invoke be called from any thread, and it returns
        // before the log line is written.
        activity.scope.launch(Dispatchers.Main) {
            activity.appendLog("找到副屏: ${display.name}")
        }
    }
}
