/*
 * Stateless singleton callback whose `invoke` has no effect when called.
 */
package com.selvolix.weighingscale.ui.main

internal object SettingsContentNoOp8 : () -> Unit {
    override fun invoke() {}
}
