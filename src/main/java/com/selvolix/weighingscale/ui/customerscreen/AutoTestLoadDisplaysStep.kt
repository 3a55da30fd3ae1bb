/*
 * Returns the display manager's displays, or null when displayManager is null.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.view.Display

private suspend fun CustomerDisplayDebugActivity.autoTestLoadDisplaysStep(): Array<Display>? {
    return displayManager?.displays
}
