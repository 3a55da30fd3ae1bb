/*
 * Shared callable that does nothing, for places that need a callback.
 */
package com.selvolix.weighingscale.ui.main

internal object MainScreenNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
