/*
 * Stateless singleton callback whose `invoke` has no effect when called.
 */
package com.selvolix.weighingscale.ui.main

internal object SettingsContentNoOp6 : () -> Unit {
    override fun invoke() {}
}
