package com.selvolix.weighingscale.ui.pages

/**
 * No-op callback used within ProductsPage
 */
internal object ProductsPageLambda6 : (String) -> Unit {
    /**
     * Ignores the given text, so input through this callback changes nothing.
     */
    override fun invoke(it: String) {}
}
