package com.selvolix.weighingscale.ui.pages

/**
 * No-op callback used within ProductTableRow
 */
internal object ProductTableRowLambda2 : () -> Unit {
    /**
     * Does nothing when invoked, so the triggering event has no effect.
     */
    override fun invoke() {}
}
