package com.selvolix.weighingscale.ui.pages

/**
 * No-op callback used within SearchAndActionBar
 */
internal object SearchAndActionBarLambda : () -> Unit {
    /**
     * Does nothing when invoked, so the triggering event has no effect.
     */
    override fun invoke() {}
}
