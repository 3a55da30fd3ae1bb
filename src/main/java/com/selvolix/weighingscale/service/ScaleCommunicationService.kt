/*
 * Connects to a weighing scale over a serial link, trying the native /dev serial nodes first and
 * USB serial adapters second, and passes the incoming bytes to ScaleProtocol. connect picks a
 * transport, fills the matching port field and connectionType, and starts one background read
 * thread. That thread posts each chunk to the main looper, where handleReceivedData parses it,
 * updates the scaleData flow and calls the listeners. A read failure posts ERROR and reconnect,
 * which disconnects and schedules connect two seconds later. init registers the permission
 * receiver, so unregister is needed when the service is no longer used.
 */
package com.selvolix.weighingscale.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.selvolix.weighingscale.data.scale.ScaleConnectionState
import com.selvolix.weighingscale.data.scale.ScaleData
import com.selvolix.weighingscale.data.scale.ScaleProtocol

import java.io.File
import java.io.IOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ScaleCommunicationService(private val context: Context) {

  companion object {
    /**
     * The receiver's filter and the PendingIntent in requestUsbPermission both use this action, so
     * the two must stay equal.
     */
    const val ACTION_USB_PERMISSION = "com.selvolix.weighingscale.USB_PERMISSION"
    
    // 常见的原生串口端口（PDA/嵌入式设备）
    val NATIVE_PORTS = listOf("ttyS4", "ttyS3", "ttyS2", "ttyS1", "ttyS0", "ttyUSB0", "ttyACM0")

    // Default serial settings (can be adjusted for specific scale models)
    const val BAUD_RATE = 9600
    /**
     * These three are passed to setParameters for USB ports only; the native port is given just
     * the baud rate.
     */
    const val DATA_BITS = UsbSerialPort.DATABITS_8
    const val STOP_BITS = UsbSerialPort.STOPBITS_1
    const val PARITY = UsbSerialPort.PARITY_NONE

    // USB port index for multi-port devices (e.g., RS232 boards)
    // 0 = first port (default), 1 = second port, etc.
    const val USB_PORT_INDEX = 0
  }

  private val TAG = "ScaleCommService"

  /**
   * Set only by connectUsbSerial, which connect tries only after no native node opened, so after a
   * successful connect at most one of this and nativeSerialPort is in use.
   */
  private var serialPort: UsbSerialPort? = null
  private var nativeSerialPort: NativeSerialPort? = null
  private var serialDriver: UsbSerialDriver? = null
  /**
   * The single reader for whichever transport is open; disconnect interrupts it and drops the
   * reference.
   */
  private var readThread: Thread? = null
  /**
   * Written by the connecting thread and by disconnect, read by the read loop; clearing it ends
   * the loop and keeps a read error after a deliberate stop from triggering reconnect.
   */
  @Volatile
  private var isReading = false

  /**
   * Parsing, state changes from the read threads, and reconnect all run on the main looper, so
   * listeners are always called on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * connect treats CONNECTING and CONNECTED as active; DISCONNECTED and ERROR both let a new
   * attempt start.
   */
  private val _connectionState = MutableStateFlow(ScaleConnectionState.DISCONNECTED)
  val connectionState: StateFlow<ScaleConnectionState> = _connectionState.asStateFlow()

  private val _scaleData = MutableStateFlow(ScaleData())
  val scaleData: StateFlow<ScaleData> = _scaleData.asStateFlow()

  /**
   * Holds the bare node name such as "ttyS4" for native ports or "USB-" plus the device name;
   * disconnect does not reset it.
   */
  var connectionType: String = "Unknown"
    private set

  private val dataListeners = mutableListOf<(ScaleData) -> Unit>()

  private var usbManager: UsbManager? = null
  /**
   * Replaced by each requestUsbPermission call, so a result arriving late reaches whichever
   * request is newest.
   */
  private var permissionCallback: ((Boolean) -> Unit)? = null

  /**
   * The permission result is delivered on this thread, so connect can wait for it on any thread,
   * the main thread included.
   */
  private val permissionThread = HandlerThread(TAG).apply { start() }

  private val usbPermissionReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent != null && ACTION_USB_PERMISSION == intent.action) {
        synchronized(this) {
          val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
          } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
          }

          // A broadcast without the granted extra counts as a denial.
          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            Log.d(TAG, "USB permission granted")
            permissionCallback?.invoke(true)
          } else {
            Log.d(TAG, "USB permission denied")
            permissionCallback?.invoke(false)
          }
        }
      }
    }
  }

  init {
    usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
    registerUsbReceiver()
  }

  private fun registerUsbReceiver() {
    val filter = IntentFilter(ACTION_USB_PERMISSION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The Handler makes onReceive run on permissionThread instead of the main thread, which lets
      // a main-thread caller block while waiting for it.
      context.registerReceiver(usbPermissionReceiver, filter, null, Handler(permissionThread.looper), Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(usbPermissionReceiver, filter, null, Handler(permissionThread.looper))
    }
  }

  /**
   * A second call throws inside unregisterReceiver; that is caught, so calling this twice does no
   * harm. It also ends the thread permission results arrive on.
   */
  fun unregister() {
    try {
      context.unregisterReceiver(usbPermissionReceiver)
    } catch (e: Exception) {
      Log.w(TAG, "Receiver already unregistered")
    }
    // After this no permission result can arrive, so a later USB connect attempt would wait out
    // the full timeout and fail.
    permissionThread.quitSafely()
  }

  // ==================== Serial Connection ====================

  fun connect(): Boolean {
    // A second call while an attempt or link is live returns true without touching either.
    if (_connectionState.value == ScaleConnectionState.CONNECTING || 
        _connectionState.value == ScaleConnectionState.CONNECTED) {
      Log.w(TAG, "Already connected or connecting")
      return true
    }

    // The state stays CONNECTING for the whole attempt, which can block for up to three seconds
    // while USB permission is pending.
    _connectionState.value = ScaleConnectionState.CONNECTING
    Log.d(TAG, "Starting scale connection...")
    
    // 清空之前的累积数据
    ScaleProtocol.clearAccumulatedData()

    // 首先尝试原生串口
    if (connectNativeSerial()) {
      return true
    }

    // 然后尝试 USB Serial
    if (connectUsbSerial()) {
      return true
    }

    Log.e(TAG, "Failed to connect via any method")
    // Only this path sets ERROR; the transport helpers just return false.
    _connectionState.value = ScaleConnectionState.ERROR
    return false
  }

  private fun connectNativeSerial(): Boolean {
    Log.d(TAG, "Trying to connect native serial ports...")

    // List order is the priority: the first node that exists and opens wins, for example ttyS4
    // before ttyS0.
    for (port in NATIVE_PORTS) {
      val portFile = File("/dev", port)
      if (!portFile.exists()) {
        Log.d(TAG, "/dev/$port does not exist, skipping")
        continue
      }

      Log.d(TAG, "Found /dev/$port, trying to connect...")
      try {
        // Any failure in constructing or opening lands in the catch below, and the loop moves on
        // to the next node.
        nativeSerialPort = NativeSerialPort("/dev/$port", BAUD_RATE)
        nativeSerialPort?.open()
        connectionType = port

        Log.i(TAG, "Native serial connected: /dev/$port @ ${BAUD_RATE}bps")
        startNativeReading()
        _connectionState.value = ScaleConnectionState.CONNECTED
        return true
      } catch (e: Exception) {
        Log.w(TAG, "Failed to connect /dev/$port: ${e.message}")
        nativeSerialPort = null
      }
    }

    Log.d(TAG, "No native serial ports available")
    return false
  }

  private fun startNativeReading() {
    isReading = true
    readThread = Thread {
      val buffer = ByteArray(256)

      // The field is read once at thread start; if it was already cleared, the thread ends at
      // once.
      val port = nativeSerialPort ?: return@Thread
      Log.d(TAG, "Starting native serial reading thread...")

      while (isReading && !Thread.currentThread().isInterrupted) {
        try {
          val len = port.read(buffer)
          if (len > 0) {
            // The buffer is reused on the next read while the posted runnable runs later on the
            // main thread, so each chunk needs its own copy.
            val data = buffer.copyOf(len)
            mainHandler.post {
              handleReceivedData(data)
            }
          }
          // An interrupt from disconnect throws here; because isReading is already false, the
          // catch just breaks without reconnecting.
          Thread.sleep(50)
        } catch (e: Exception) {
          if (isReading) {
            Log.e(TAG, "Native read error: ${e.message}")
            mainHandler.post {
              _connectionState.value = ScaleConnectionState.ERROR
              reconnect()
            }
          }
          break
        }
      }
      Log.d(TAG, "Native reading thread stopped")
    }
    readThread?.start()
  }

  private fun connectUsbSerial(): Boolean {
    Log.d(TAG, "Trying to connect USB serial...")

    try {
      // The default prober only matches adapters whose vendor and product IDs the library knows.
      val portFinder = UsbSerialProber.getDefaultProber()
      val drivers = portFinder.findAllDrivers(usbManager)

      if (drivers.isEmpty()) {
        Log.e(TAG, "No USB serial drivers found")
        return false
      }

      Log.d(TAG, "Found ${drivers.size} USB serial driver(s)")
      for ((i, driver) in drivers.withIndex()) {
        val device = driver.device
        Log.d(TAG, "USB Device $i: VID=${device.vendorId}, PID=${device.productId}, Name=${device.deviceName}")
      }

      // 使用第一个可用设备
      serialDriver = drivers.firstOrNull()
      if (serialDriver == null) {
        Log.e(TAG, "No suitable USB device found")
        return false
      }

      val device = serialDriver!!.device
      Log.d(TAG, "Selected USB device: ${device.deviceName}")

      // 请求权限（如果需要）
      if (usbManager?.hasPermission(device) == true) {
        Log.d(TAG, "USB permission already granted")
      } else {
        Log.d(TAG, "Requesting USB permission...")
        // Blocks the calling thread until the result arrives or three seconds pass.
        if (!requestUsbPermission(device)) {
          Log.e(TAG, "USB permission denied")
          return false
        }
      }

      // A null connection means the device could not be opened even with permission.
      val connection = usbManager?.openDevice(device)
      if (connection == null) {
        Log.e(TAG, "Failed to open USB device")
        return false
      }

      // Some devices have multiple ports, select the one we want
      val portCount = serialDriver!!.ports.size
      Log.d(TAG, "USB Device has $portCount ports")
      
      // 尝试使用常量端口索引，如果不存在则使用第一个端口
      serialPort = if (portCount > USB_PORT_INDEX) {
        // With index 0 a two-port board uses ports[0]; if the index were 1 and the driver had one
        // port, the next branch would take the first port.
        Log.d(TAG, "Using port index $USB_PORT_INDEX")
        serialDriver!!.ports[USB_PORT_INDEX]
      } else if (portCount > 0) {
        Log.d(TAG, "Using first port (index 0)")
        serialDriver!!.ports.first()
      } else {
        Log.e(TAG, "No ports available")
        // No port will take ownership of the connection, so it is closed here.
        connection.close()
        return false
      }

      // Open the port on the device connection
      serialPort!!.open(connection)

      // Configure serial port
      serialPort!!.setParameters(
        BAUD_RATE,
        DATA_BITS,
        STOP_BITS,
        PARITY
      )
      
      Log.d(TAG, "USB Serial port configured: $BAUD_RATE baud, 8N1")

      // Used for display only; the serialDriver reference is what disconnect works with.
      connectionType = "USB-${serialDriver!!.device.deviceName}"

      // Start reading data
      startUsbReading()
      _connectionState.value = ScaleConnectionState.CONNECTED

      Log.i(TAG, "USB serial connected successfully")
      return true

    } catch (e: SecurityException) {
      Log.e(TAG, "Security exception: ${e.message}")
      return false
    } catch (e: Exception) {
      Log.e(TAG, "USB connection error: ${e.message}")
      // Closing can itself throw IOException, which is ignored so the method still returns false.
      try {
        serialPort?.close()
      } catch (ignored: IOException) {
      }
      serialPort = null
      return false
    }
  }

  private fun startUsbReading() {
    isReading = true
    readThread = Thread {
      val buffer = ByteArray(256)

      val port = serialPort ?: return@Thread
      Log.d(TAG, "Starting USB serial reading thread...")

      while (isReading && !Thread.currentThread().isInterrupted) {
        try {
          // A timeout returns 0 and is skipped by the len check, so the loop rechecks isReading
          // about once a second even when the scale is silent.
          val len = port.read(buffer, 1000) // 1 second timeout
          if (len > 0) {
            val data = buffer.copyOf(len)
            mainHandler.post {
              handleReceivedData(data)
            }
          }
        } catch (e: Exception) {
          // Same rule as the native loop: only an unexpected failure schedules a reconnect.
          if (isReading) {
            Log.e(TAG, "USB read error: ${e.message}")
            mainHandler.post {
              _connectionState.value = ScaleConnectionState.ERROR
              reconnect()
            }
          }
          break
        }
      }
      Log.d(TAG, "USB reading thread stopped")
    }
    readThread?.start()
  }

  private fun requestUsbPermission(device: UsbDevice): Boolean {
    var granted = false
    val latch = java.util.concurrent.CountDownLatch(1)

    // granted is written on permissionThread; countDown before await returns makes that write
    // visible to the waiting thread.
    permissionCallback = { result ->
      granted = result
      latch.countDown()
    }

    val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
    // Android 12 and later need an explicit mutability flag; it must be mutable so the system can
    // add the result extras.
    val mutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      android.app.PendingIntent.FLAG_MUTABLE
    } else {
      0
    }
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls instead of
    // creating a new one each time.
    val pendingIntent = android.app.PendingIntent.getBroadcast(
      context, 0, intent,
      mutableFlag or android.app.PendingIntent.FLAG_UPDATE_CURRENT
    )

    // With no UsbManager nothing is sent, so the wait below times out and the result is false.
    usbManager?.requestPermission(device, pendingIntent)

    try {
      // On timeout granted stays false, so a user who answers the dialog after three seconds is
      // treated as refusing.
      latch.await(3, java.util.concurrent.TimeUnit.SECONDS)
    } catch (e: InterruptedException) {
      Log.e(TAG, "Permission request interrupted")
    }

    // An interrupted wait also returns whatever granted held, normally false.
    return granted
  }

  fun disconnect() {
    // Cleared before the interrupt so the read loop's catch sees a deliberate stop.
    isReading = false
    readThread?.interrupt()
    readThread = null

    try {
      // 断开原生串口
      nativeSerialPort?.close()
      nativeSerialPort = null

      // 断开 USB 串口
      serialPort?.close()
      serialDriver?.let { driver ->
        try {
          usbManager?.openDevice(driver.device)?.close()
        } catch (e: Exception) {
          Log.w(TAG, "Error closing USB device: ${e.message}")
        }
      }
    } catch (e: IOException) {
      Log.e(TAG, "Disconnect error: ${e.message}")
    } finally {
      // Runs even if a close threw, so callers always end in DISCONNECTED and connect can start
      // again.
      serialPort = null
      serialDriver = null
      _connectionState.value = ScaleConnectionState.DISCONNECTED
      Log.i(TAG, "Scale disconnected")
    }
  }

  // ==================== Data Handling ====================

  private fun handleReceivedData(data: ByteArray) {
    // Read loops only post non-empty chunks, so this guards direct calls.
    if (data.isEmpty()) {
      Log.w(TAG, "handleReceivedData: 收到空数据")
      return
    }

    Log.d(TAG, "handleReceivedData: 收到 ${data.size} 字节: ${data.toHexString()}")

    // Parse raw data
    val scaleData = ScaleProtocol.parse(data)

    // On null the flow keeps the last good reading and no listener is called; connect clears
    // ScaleProtocol's accumulated data before each attempt.
    if (scaleData != null) {
      Log.d(TAG, "✅ 协议解析成功: weight=${scaleData.weight}kg, stable=${scaleData.isStable}, raw=${scaleData.rawData}")
      Log.d(TAG, "✅ 更新_scaleData StateFlow: ${scaleData.weight}kg")
      // StateFlow skips values equal to the current one, so identical readings may not reach
      // collectors, while listeners below still get every parsed reading.
      _scaleData.value = scaleData

      Log.d(TAG, "✅ 通知 ${dataListeners.size} 个监听器")
      // Notify all listeners
      notifyDataListeners(scaleData)
    } else {
      Log.w(TAG, "❌ 协议解析失败: 无法解析数据 ${data.toHexString()}")
      Log.w(TAG, "❌ 可能原因: 1) 协议不匹配 2) 数据不完整 3) 校验和错误")
    }
  }

  /**
   * Runs on the main thread after a read error; disconnect sets DISCONNECTED first so the delayed
   * connect is not short-circuited.
   */
  private fun reconnect() {
    Log.d(TAG, "Attempting to reconnect in 2 seconds...")
    disconnect()
    
    // 2秒后重新连接
    mainHandler.postDelayed({
      // If this attempt fails, the state stays ERROR and nothing schedules another try; only a
      // later read error calls reconnect again.
      connect()
    }, 2000)
  }

  // ==================== Listeners ====================

  fun addDataListener(listener: (ScaleData) -> Unit) {
    // Duplicates are kept, so a listener added twice is called twice per reading.
    dataListeners.add(listener)
  }

  fun removeDataListener(listener: (ScaleData) -> Unit) {
    dataListeners.remove(listener)
  }

  private fun notifyDataListeners(data: ScaleData) {
    // A throwing listener is logged and the remaining ones still run.
    dataListeners.forEach { listener ->
      try {
        listener.invoke(data)
      } catch (e: Exception) {
        Log.e(TAG, "Listener error: ${e.message}")
      }
    }
  }

  // ==================== Device Info ====================

  fun hasDevice(): Boolean {
    // 检查原生串口
    for (port in NATIVE_PORTS) {
      // Only existence is checked, so this can be true while connect still fails to open the node.
      if (File("/dev", port).exists()) {
        return true
      }
    }

    // 检查 USB 设备
    return hasUsbDevice()
  }

  fun hasUsbDevice(): Boolean {
    // True for any supported adapter, whether or not permission has been granted.
    val portFinder = UsbSerialProber.getDefaultProber()
    val drivers = portFinder.findAllDrivers(usbManager)
    return drivers.isNotEmpty()
  }

  private fun ByteArray.toHexString(): String {
    // Bytes 0x0A and -1 format as "0A FF", since negative bytes are printed as their unsigned
    // value.
    return joinToString(" ") { "%02X".format(it) }
  }
}
