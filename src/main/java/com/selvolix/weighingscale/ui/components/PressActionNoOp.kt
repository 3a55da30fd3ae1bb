/*
 * A pressed-state callback that ignores every press and release change.
 */
package com.selvolix.weighingscale.ui.components

internal object PressActionNoOp : (Boolean) -> Unit {
    override fun invoke(pressed: Boolean) = Unit
}
