package com.selvolix.weighingscale.ui.pages

/**
 * No-op callback used in a nested block of ProductTableRow
 */
internal object ProductTableRowNestedLambda : () -> Unit {
    /**
     * Does nothing when invoked, so the triggering event has no effect.
     */
    override fun invoke() {}
}
