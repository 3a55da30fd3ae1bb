/*
 * Zero-argument callback that does nothing, for optional click slots.
 */
package com.selvolix.weighingscale.ui.components

internal object MixedPaymentNoOp1 : () -> Unit {
    override fun invoke() {}
}
