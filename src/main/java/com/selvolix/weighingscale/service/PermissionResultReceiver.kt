/*
 * Receives the USB permission broadcast for one device and passes the grant flag to a suspended
 * caller. When it fires, it unregisters itself, cancels the job held in the shared reference, and
 * then resumes the continuation.
 */
package com.selvolix.weighingscale.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job

private class PermissionResultReceiver(
    private val device: UsbDevice,
    private val appContext: Context,
    private val job: Ref.ObjectRef<Job?>,
    private val continuation: CancellableContinuation<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing intent or missing extra counts as denied.
        val granted = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) == true
        Log.d("UsbCommUtils", "Permission result for ${device.deviceName}: $granted")
        // Unregister errors are swallowed because the timeout path may already have removed this
        // receiver.
        try { appContext.unregisterReceiver(this) } catch (_: Exception) {}
        job.element?.cancel()
        // The isActive check stops a second resume, for instance after a timeout, from throwing.
        if (continuation.isActive) continuation.resume(granted) { }
    }
}
