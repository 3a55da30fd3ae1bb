package com.selvolix.weighingscale.ui.main

/**
 * Singleton no-argument callback object; invoking it changes nothing and returns immediately.
 */
private object PaymentResultOverlayNoOp : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
