package com.selvolix.weighingscale.ui.main

/**
 * Singleton no-argument callback object whose invocation has no effect whatsoever.
 */
private object SettingsContentNoOp : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
