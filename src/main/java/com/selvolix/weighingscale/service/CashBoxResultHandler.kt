/*
 * Turns a continuation into a two-argument callback that resumes it with both arguments as a pair.
 */
package com.selvolix.weighingscale.service

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private fun Continuation<Pair<Boolean, String>>.cashBoxResultHandler(): (Boolean, String) -> Unit =
    { shownToDisplay, cashBoxMsg ->
        resume(Pair(shownToDisplay, cashBoxMsg))
    }
