/*
 * Singleton no-argument callback whose invoke returns Unit and does nothing.
 */
package com.selvolix.weighingscale.ui.settings

private object EmptyConfirmAction : () -> Unit {
    override fun invoke() = Unit
}
