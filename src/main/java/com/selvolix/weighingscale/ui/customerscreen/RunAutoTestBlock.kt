package com.selvolix.weighingscale.ui.customerscreen

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that runs the automatic test.
 */
private class RunAutoTestBlock(
    private val activity: CustomerDisplayDebugActivity
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; runAutoTest runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        activity.runAutoTest()
    }
}
