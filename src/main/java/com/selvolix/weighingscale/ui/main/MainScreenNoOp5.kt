package com.selvolix.weighingscale.ui.main

/**
 * Singleton no-argument callback whose invoke body performs no action at all.
 */
private object MainScreenNoOp5 : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
