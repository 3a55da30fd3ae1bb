package com.selvolix.weighingscale.ui.components

/** Default click handler for ScaleStatusBar; does nothing. */
private object ScaleStatusBarClickListener : () -> Unit {
    /**
     * Being an object, one stateless instance is shared by every caller.
     */
    override fun invoke() { }
}
