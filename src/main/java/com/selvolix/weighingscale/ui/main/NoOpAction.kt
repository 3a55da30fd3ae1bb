/*
 * Shared singleton callback that does nothing, for any slot that needs a no-argument action.
 */
package com.selvolix.weighingscale.ui.main

object NoOpAction : () -> Unit {
    override fun invoke() {}
}
