package com.selvolix.weighingscale.ui.pages

/**
 * No-op callback used in a nested block of ProductsPage
 */
internal object ProductsPageNestedLambda8 : (String) -> Unit {
    /**
     * Ignores the given text, so input through this callback changes nothing.
     */
    override fun invoke(it: String) {}
}
