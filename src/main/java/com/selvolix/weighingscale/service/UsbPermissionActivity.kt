/*
 * Obtains USB permission for an attached device, either through this activity or through companion
 * functions. The activity reads a device name from its launch intent and finds the matching
 * attached device. It returns RESULT_OK at once if permission is already held; otherwise it asks
 * UsbManager and finishes on the result broadcast. requestPermission does the same without a
 * screen, through a one-shot receiver and a callback, and requestPermissionSuspend wraps that
 * callback for coroutines.
 */
package com.selvolix.weighingscale.service

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * USB 设备权限请求辅助 Activity
 */
class UsbPermissionActivity : Activity() {

  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  private var usbManager: UsbManager? = null
  private var targetDevice: UsbDevice? = null
  private var permissionCallback: ((Boolean) -> Unit)? = null

  private val tag = "UsbPermissionActivity"

  /**
   * Only acts on results for the device chosen in onCreate; a broadcast whose device extra is
   * missing or names another device leaves the activity open.
   */
  private val usbPermissionReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == ACTION_USB_PERMISSION_RESULT) {
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        if (device?.deviceName == targetDevice?.deviceName) {
          val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
          Log.d(tag, "Permission result: $granted for ${device?.deviceName}")
          if (granted) {
            setResult(RESULT_OK)
          } else {
            setResult(RESULT_CANCELED)
          }
          finish()
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Log.d(tag, "UsbPermissionActivity started")

    usbManager = getSystemService(Context.USB_SERVICE) as UsbManager

    // 从 intent 读取设备名称
    val deviceName = intent.getStringExtra("android.hardware.usb.extra.DEVICE_NAME")
      ?: intent.getStringExtra("device")

    // The platform extra key wins over the plain "device" key; with neither, the lookup is skipped
    // and targetDevice stays null.
    if (deviceName != null) {
      // 按设备名称在已连接设备中查找
      targetDevice = usbManager?.deviceList?.values?.lastOrNull { it.deviceName == deviceName }
    }

    // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
    if (targetDevice == null) {
      Log.e(tag, "No device found in intent")
      finish()
      return
    }

    // With permission already held, success is returned without showing the system dialog.
    if (usbManager?.hasPermission(targetDevice!!) == true) {
      Log.d(tag, "Already has permission for: ${targetDevice?.deviceName}")
      setResult(RESULT_OK)
      finish()
      return
    }

    // 请求权限
    val permissionIntent = PendingIntent.getBroadcast(
      this, 0, Intent(ACTION_USB_PERMISSION_RESULT).setPackage(packageName),
      PendingIntent.FLAG_MUTABLE
    )
    // The PendingIntent is mutable so the system can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED
    // before broadcasting it.
    usbManager?.requestPermission(targetDevice, permissionIntent)

    val filter = IntentFilter(ACTION_USB_PERMISSION_RESULT)
    registerReceiver(usbPermissionReceiver, filter)
  }

  override fun onDestroy() {
    super.onDestroy()
    scope.cancel()
    try {
      // The receiver is registered only after a request is made, so on the early-finish paths
      // unregistering throws and the exception is swallowed.
      unregisterReceiver(usbPermissionReceiver)
    } catch (_: Exception) {}
  }

  companion object {
    private const val TAG = "UsbPermissionActivity"
    private const val ACTION_USB_PERMISSION_RESULT = "com.selvolix.weighingscale.USB_PERMISSION_RESULT"
    private const val EXTRA_PERMISSION_GRANTED = "permission_granted"
    private const val EXTRA_DEVICE_NAME = "device_name"

    /**
     * Requests USB permission for a device and reports the result through the callback
     */
    fun requestPermission(context: Context, device: UsbDevice, callback: (Boolean) -> Unit) {
      val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
      // A held permission answers the callback synchronously and registers nothing.
      if (usbManager.hasPermission(device)) {
        Log.d(TAG, "Device already has permission: ${device.deviceName}")
        callback(true)
        return
      }

      var receiver: BroadcastReceiver? = null
      try {
        // 接收一次权限结果后自行注销
        receiver = object : BroadcastReceiver() {
          // Unregistering first makes the callback fire at most once per registration; a missing
          // grant flag counts as false.
          override fun onReceive(ctx: Context?, intent: Intent?) {
            try { context.unregisterReceiver(this) } catch (_: Exception) {}
            val granted = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ?: false
            Log.d(TAG, "Permission result for ${device.deviceName}: $granted")
            callback(granted)
          }
        }
        context.registerReceiver(receiver, IntentFilter(ACTION_USB_PERMISSION_RESULT))
        // The device hash as request code keeps one PendingIntent per device, and
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        val permissionIntent = PendingIntent.getBroadcast(
          context,
          device.hashCode(),
          Intent(ACTION_USB_PERMISSION_RESULT).setPackage(context.packageName),
          PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        Log.d(TAG, "Requesting USB permission for: ${device.deviceName}")
        usbManager.requestPermission(device, permissionIntent)
      } catch (e: Exception) {
        Log.e(TAG, "Error requesting permission: ${e.message}")
        // Any failure removes the receiver if it was created and reports false.
        if (receiver != null) {
          try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
        callback(false)
      }
    }

    /**
     * Suspend function version that waits for permission result
     */
    suspend fun requestPermissionSuspend(context: Context, device: UsbDevice): Boolean {
      return suspendCancellableCoroutine { cont ->
        requestPermission(context, device) { granted: Boolean ->
          if (cont.isActive) {
              // The isActive check skips resuming a cancelled continuation.
              cont.resume(granted) { }
          }
        }
      }
    }
  }
}
