package com.selvolix.weighingscale.ui.customerscreen

import android.view.Display

/**
 * Not an activity extension; a null array finds no display.
 */
private suspend fun autoTestFindSecondaryDisplayStep(displays: Array<Display>?): Display? {
    return displays?.let { CustomerDisplayHelper.findSecondaryDisplay(it) }
}
