/*
 * Singleton no-argument callback that does nothing when invoked.
 */
package com.selvolix.weighingscale.ui.settings

private object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
