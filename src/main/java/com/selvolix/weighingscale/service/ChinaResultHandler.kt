/*
 * Wraps a continuation as a callback that resumes the suspended caller with the open result passed
 * in.
 */
package com.selvolix.weighingscale.service

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private fun Continuation<ChinaCashDrawerController.OpenResult>.chinaResultHandler(): (ChinaCashDrawerController.OpenResult) -> Unit =
    { openResult ->
        resume(openResult)
    }
