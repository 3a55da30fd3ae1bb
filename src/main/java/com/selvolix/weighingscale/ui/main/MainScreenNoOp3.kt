package com.selvolix.weighingscale.ui.main

/**
 * Singleton no-argument callback whose invocation has no effect at all.
 */
private object MainScreenNoOp3 : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
