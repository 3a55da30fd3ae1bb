package com.selvolix.weighingscale.ui.pages

/**
 * No-op callback used within ProductListTableTab
 */
internal object ProductListTableTabLambda5 : () -> Unit {
    /**
     * Does nothing when invoked, so the triggering event has no effect.
     */
    override fun invoke() {}
}
