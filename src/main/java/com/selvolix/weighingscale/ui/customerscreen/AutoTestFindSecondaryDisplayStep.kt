package com.selvolix.weighingscale.ui.customerscreen

import android.view.Display

/**
 * Not an activity extension; a null array goes to the helper unchanged.
 */
private suspend fun autoTestFindSecondaryDisplayStep(displays: Array<Display>?): Display? {
    return CustomerDisplayHelper.findSecondaryDisplay(displays)
}
