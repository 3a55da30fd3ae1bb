/*
 * A click handler that does nothing when it is invoked.
 */
package com.selvolix.weighingscale.ui.settings

private object LabelCardIgnoreAction : () -> Unit {
	override fun invoke() = Unit
}
