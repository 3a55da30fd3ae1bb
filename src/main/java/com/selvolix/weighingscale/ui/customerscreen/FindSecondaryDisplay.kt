package com.selvolix.weighingscale.ui.customerscreen

import android.view.Display
import kotlinx.coroutines.CoroutineScope

/**
 * Picks the secondary display out of the given displays.
 */
private class FindSecondaryDisplay(
    private val displays: Array<Display>
) : suspend (CoroutineScope) -> Display? {
    /**
     * Null means the helper picked no display from the array.
     */
    override suspend fun invoke(scope: CoroutineScope): Display? {
        return CustomerDisplayHelper.findSecondaryDisplay(displays)
    }
}
