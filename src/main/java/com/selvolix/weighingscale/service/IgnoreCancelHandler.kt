/*
 * Cancellation callback that takes the Throwable and deliberately does nothing.
 */
package com.selvolix.weighingscale.service

private object IgnoreCancelHandler : ((Throwable) -> Unit) {
    override fun invoke(cause: Throwable) { /* ignore */ }
}
