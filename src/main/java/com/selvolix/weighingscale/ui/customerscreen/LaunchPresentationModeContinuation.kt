package com.selvolix.weighingscale.ui.customerscreen

/**
 * State of the launchPresentationMode coroutine; resuming it re-enters
 * launchPresentationMode with the stored result.
 */
private class LaunchPresentationModeContinuation(
    private val activity: CustomerDisplayDebugActivity
) {
    var savedLocal: Any? = null
    /**
     * The sign bit is set on resume; the lower bits stay untouched.
     */
    var label = 0
    var result: Any? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        // Stored before re-entry so the resumed value is readable.
        this.result = result
        // Marks the continuation as being resumed
        label = label or Int.MIN_VALUE
        return activity.launchPresentationMode()
    }
}
