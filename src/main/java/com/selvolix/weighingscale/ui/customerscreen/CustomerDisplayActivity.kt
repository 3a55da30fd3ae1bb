package com.selvolix.weighingscale.ui.customerscreen

private const val TAG = "CustomerDisplay"
/**
 * Intent extra key carrying the id of the display to target.
 */
private const val EXTRA_TARGET_DISPLAY_ID = "target_display_id"
