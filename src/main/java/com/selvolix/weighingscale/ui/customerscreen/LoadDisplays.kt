/*
 * Suspend block that returns the displays reported by the activity's display manager.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.view.Display
import kotlinx.coroutines.CoroutineScope

/**
 * Reads all displays from the activity's display manager.
 */
private class LoadDisplays(
    private val activity: CustomerDisplayDebugActivity
) : suspend (CoroutineScope) -> Array<Display>? {
    override suspend fun invoke(scope: CoroutineScope): Array<Display>? {
        // Safe call: a null displayManager gives null here, not an empty array.
        return activity.displayManager?.displays
    }
}
