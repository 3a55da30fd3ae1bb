package com.selvolix.weighingscale

/**
 * Wraps MainActivity.exitSystem as a no-argument function for callers expecting () -> Unit.
 */
internal class ExitSystemAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.exitSystem()
    }
}
