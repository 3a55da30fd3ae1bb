package com.selvolix.weighingscale.ui.main

/**
 * Singleton no-argument callback object; invoking it leaves all state untouched.
 */
private object MainScreenNoOp6 : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
