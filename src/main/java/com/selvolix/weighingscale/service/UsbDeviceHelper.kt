package com.selvolix.weighingscale.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Helper class for USB device detection and communication.
 * Uses Android's USB Host API to find connected devices.
 */
object UsbDeviceHelper {
    
    private const val TAG = "UsbDeviceHelper"
    private const val ACTION_USB_PERMISSION = "com.selvolix.weighingscale.USB_PERMISSION"
    private const val EXTRA_DEVICE_NAME = "device_name"
    private const val EXTRA_PERMISSION_GRANTED = UsbManager.EXTRA_PERMISSION_GRANTED
    
    // Known printer Vendor IDs
    val PRINTER_VIDS = listOf(
        0x0416,
        0x0483,
        0x04B8,
        0x04D8,
        0x04F9,
        0x0548,
        0x067B,
        0x1A86,
        0x2D37,
        0x248A,
        0x0B8C,
        0x0471,
        0x0785,
        0x1504,
        0x0DD4,
        0x2C0D,
        0x1D6B
    )
    
    /**
     * Check if we have permission to access the USB device.
     */
    fun hasPermission(context: Context, device: UsbDevice): Boolean {
        // This only queries the current state and never shows a dialog.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        return usbManager.hasPermission(device)
    }
    
    /**
     * Request permission to access the USB device.
     * This triggers the Android permission dialog.
     * @param context The context
     * @param device The USB device to request permission for
     * @param callback Called with true if permission granted, false otherwise
     */
    fun requestPermission(context: Context, device: UsbDevice, callback: (Boolean) -> Unit) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        
        // When permission is already held, the callback runs synchronously on the caller's thread
        // and no receiver is registered.
        if (usbManager.hasPermission(device)) {
            Log.d(TAG, "Device already has permission: ${device.deviceName}")
            callback(true)
            return
        }
        
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                val receivedDeviceName = intent?.getStringExtra(EXTRA_DEVICE_NAME)
                val granted = intent?.getBooleanExtra(EXTRA_PERMISSION_GRANTED, false) ?: false
                
                // Broadcasts for other devices are ignored, and the receiver stays registered.
                // This lets parallel requests for different devices each keep their own receiver
                // until their own result arrives.
                if (receivedDeviceName == device.deviceName) {
                    Log.d(TAG, "Permission result for $receivedDeviceName: $granted")
                    try {
                        // Unregistering before the callback runs means a later matching broadcast
                        // cannot invoke the callback a second time. The catch covers the case
                        // where the receiver is already gone.
                        context.unregisterReceiver(this)
                    } catch (e: Exception) {
                        // Ignored if already unregistered
                    }
                    callback(granted)
                }
            }
        }
        
        // Register for the permission result
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register receiver: ${e.message}")
            // If registration fails, no permission request is sent, so false is reported at once.
            callback(false)
            return
        }
        
        // Create PendingIntent for the permission result
        val permissionIntent = PendingIntent.getBroadcast(
            context,
            device.hashCode(),
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName).apply {
                // The device name is the key the receiver matches on. The request code is the
                // device's hash code, so with FLAG_UPDATE_CURRENT a repeat request for the same
                // device reuses and updates one PendingIntent.
                putExtra(EXTRA_DEVICE_NAME, device.deviceName)
            },
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        Log.d(TAG, "Requesting permission for: ${device.deviceName}")
        // This returns immediately. The callback fires later from the receiver, once the user
        // answers the system dialog.
        usbManager.requestPermission(device, permissionIntent)
    }
    
    /**
     * Request permission with timeout.
     * Suspending version that waits for user response.
     */
    suspend fun requestPermissionWithTimeout(
        context: Context,
        device: UsbDevice,
        timeoutMs: Long = 5000
    ): Boolean {
        // A timeout yields false, the same as a denial, so callers cannot tell the two apart. Any
        // receiver that is still registered stays until a matching broadcast arrives.
        return withTimeoutOrNull(timeoutMs) {
            requestPermissionSuspend(context, device)
        } ?: false
    }
    
    /**
     * Suspending function to request permission and wait for result.
     */
    suspend fun requestPermissionSuspend(context: Context, device: UsbDevice): Boolean {
        return suspendCancellableCoroutine { continuation ->
            requestPermission(context, device) { granted ->
                if (continuation.isActive) {
                    continuation.resume(granted)
                }
            }
        }
    }
    
    /**
     * Find a USB device by Vendor ID and optionally Product ID.
     * NOTE: This only finds the device, you still need to request permission before use.
     * @param context Application context
     * @param targetVid Vendor ID to match
     * @param targetPid Product ID to match (optional, 0 to match any)
     * @return The first matching UsbDevice, or null if not found
     */
    fun findDevice(context: Context, targetVid: Int, targetPid: Int = 0): UsbDevice? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList
        
        // A PID printed as 0000 here means any product.
        Log.d(TAG, "Scanning ${deviceList.size} USB devices for VID=${String.format("%04X", targetVid)}, PID=${String.format("%04X", targetPid)}")
        
        for ((name, device) in deviceList) {
            val deviceVid = device.vendorId
            val devicePid = device.productId
            
            Log.d(TAG, "USB Device: $name, VID=${String.format("%04X", deviceVid)}, PID=${String.format("%04X", devicePid)}")
            
            // A targetPid of 0 matches any product of the vendor. The first match in deviceList
            // iteration order wins.
            if (deviceVid == targetVid && (targetPid == 0 || devicePid == targetPid)) {
                Log.i(TAG, "Found matching device: ${device.deviceName}")
                return device
            }
        }
        
        Log.w(TAG, "No matching device found")
        return null
    }
    
    /**
     * Find any USB device that is likely a printer/thermal printer.
     * NOTE: This only finds the device, you still need to request permission before use.
     * This method checks against known printer Vendor IDs.
     * @param context Application context
     * @return The first matching printer device, or null if not found
     */
    fun findPrinter(context: Context): UsbDevice? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList
        
        Log.d(TAG, "Scanning ${deviceList.size} USB devices for printers...")
        
        for ((name, device) in deviceList) {
            val vid = device.vendorId
            
            Log.d(TAG, "USB Device: $name, VID=${String.format("%04X", vid)}")
            
            // Only the vendor ID is checked, so any device from a listed vendor counts as a
            // printer, whatever its interface class.
            if (PRINTER_VIDS.contains(vid)) {
                Log.i(TAG, "Found printer device: ${device.deviceName}, VID=${String.format("%04X", vid)}")
                return device
            }
        }
        
        Log.w(TAG, "No printer device found")
        return null
    }
    
    /**
     * Perform a bulk transfer to send data to the USB device.
     * Requires permission to be granted first.
     * @param context Application context
     * @param device The USB device
     * @param data The data to send
     * @param timeoutMs Timeout in milliseconds
     * @return Number of bytes actually transferred, or -1 on error
     */
    fun bulkWrite(context: Context, device: UsbDevice, data: ByteArray, timeoutMs: Int = 5000): Int {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        
        if (!usbManager.hasPermission(device)) {
            Log.e(TAG, "No permission for device")
            return -1
        }
        
        // Every call opens its own connection and closes it before each return.
        val connection = usbManager.openDevice(device) ?: run {
            Log.e(TAG, "Cannot open device")
            return -1
        }
        
        Log.d(TAG, "Device opened successfully")
        
        // Find the first printer, CDC data or vendor-specific interface that can be claimed
        for (i in 0 until device.interfaceCount) {
            val iface: UsbInterface = device.getInterface(i)
            
            // The class test comes first, so only printer, CDC data or vendor-specific interfaces
            // are claimed. Passing true forces the claim by detaching a kernel driver bound to the
            // interface.
            if (iface.interfaceClass in listOf(
                    UsbConstants.USB_CLASS_PRINTER,
                    UsbConstants.USB_CLASS_CDC_DATA,
                    UsbConstants.USB_CLASS_VENDOR_SPEC
                ) && connection.claimInterface(iface, true)
            ) {
                Log.d(TAG, "Claimed interface $i")
                
                // Find the bulk OUT endpoint
                for (j in 0 until iface.endpointCount) {
                    val ep: UsbEndpoint = iface.getEndpoint(j)
                    if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && 
                        ep.direction == UsbConstants.USB_DIR_OUT) {
                        
                        Log.d(TAG, "Found BULK OUT endpoint")
                        // There is one transfer with no retry. It can move fewer than data.size
                        // bytes, and it returns a negative value on failure or timeout.
                        val transferred = connection.bulkTransfer(ep, data, data.size, timeoutMs)
                        Log.d(TAG, "Bulk transfer result: $transferred bytes")
                        
                        // The interface is released before the connection is closed.
                        connection.releaseInterface(iface)
                        connection.close()
                        return transferred
                    }
                }
                
                // A claimed interface with no bulk OUT endpoint is released, and the search moves
                // on to the next interface.
                connection.releaseInterface(iface)
            }
        }
        
        connection.close()
        // -1 is also returned when no interface qualifies or no bulk OUT endpoint exists.
        return -1
    }
    
    /**
     * Perform a control transfer to the USB device.
     * @param context Application context
     * @param device The USB device
     * @param requestType Bit map for the request type
     * @param request Request ID
     * @param value Typically a specific parameter value
     * @param index Typically the interface ID
     * @param buffer Data buffer to send or for receiving response
     * @param timeoutMs Timeout in milliseconds
     * @return Number of bytes actually transferred, or -1 on error
     */
    fun controlTransfer(
        context: Context,
        device: UsbDevice,
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteArray,
        timeoutMs: Int = 1000
    ): Int {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        
        if (!usbManager.hasPermission(device)) {
            Log.e(TAG, "No permission for device")
            return -1
        }
        
        val connection = usbManager.openDevice(device) ?: run {
            Log.e(TAG, "Cannot open device")
            return -1
        }
        
        Log.d(TAG, "Device opened successfully, performing control transfer...")
        
        // Bit 7 of requestType sets the direction. For an IN request the device's reply is written
        // into buffer, up to buffer.size bytes.
        val result = connection.controlTransfer(
            requestType,
            request,
            value,
            index,
            buffer,
            buffer.size,
            timeoutMs
        )
        
        Log.d(TAG, "Control transfer result: $result")
        connection.close()
        return result
    }
    
    /**
     * Get list of all connected USB devices.
     */
    fun getAllDevices(context: Context): List<Pair<String, UsbDevice>> {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList
        
        Log.d(TAG, "Total USB devices: ${deviceList.size}")
        
        // The formatted VID/PID string is only logged. Callers get the device-name and device
        // pairs, in deviceList order.
        return deviceList.map { (name, device) ->
            val vid = String.format("%04X", device.vendorId)
            val pid = String.format("%04X", device.productId)
            val info = "VID=$vid, PID=$pid, Interfaces=${device.interfaceCount}"
            Log.d(TAG, "Device: $name - $info")
            name to device
        }
    }
    
    /**
     * Check if device supports USB Host mode.
     */
    fun isUsbHostAvailable(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
    }
}
