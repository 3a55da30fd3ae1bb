package com.selvolix.weighingscale.ui.components

/** Second default click handler for WeighingStatusBar; does nothing. */
private object WeighingStatusBarSecondClickListener : () -> Unit {
    /**
     * Distinct object from WeighingStatusBarClickListener, so the two compare unequal.
     */
    override fun invoke() { }
}
