/*
 * Waits timeoutMs. If nothing has resumed the continuation by then, it unregisters the receiver
 * held in the shared reference and resumes with false.
 */
package com.selvolix.weighingscale.service

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay

private suspend fun awaitPermissionTimeout(
    timeoutMs: Long,
    appContext: Context,
    receiver: Ref.ObjectRef<BroadcastReceiver?>,
    continuation: CancellableContinuation<Boolean>
) {
    delay(timeoutMs)
    Log.w("UsbCommUtils", "Permission request timed out")
    // Errors such as an already-unregistered receiver are swallowed.
    try { appContext.unregisterReceiver(receiver.element) } catch (_: Exception) {}
    if (continuation.isActive) continuation.resume(false) { }
}
