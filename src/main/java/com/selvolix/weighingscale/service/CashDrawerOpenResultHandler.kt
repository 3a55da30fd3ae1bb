/*
 * Turns a continuation into a callback that resumes it with whatever drawer open result it
 * receives.
 */
package com.selvolix.weighingscale.service

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal fun Continuation<ChinaCashDrawerController.OpenResult>.cashDrawerOpenResultHandler():
    (ChinaCashDrawerController.OpenResult) -> Unit = { openResult ->
    resume(openResult)
}
