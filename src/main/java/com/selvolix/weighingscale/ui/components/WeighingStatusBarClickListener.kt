package com.selvolix.weighingscale.ui.components

/** Default click handler for WeighingStatusBar; does nothing. */
private object WeighingStatusBarClickListener : () -> Unit {
    /**
     * Being an object, one stateless instance is shared by every caller.
     */
    override fun invoke() { }
}
