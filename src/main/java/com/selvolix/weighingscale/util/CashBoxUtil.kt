/*
 * Drives a cash drawer over either a serial device node or a USB bulk endpoint, and keeps all
 * connection state in this single object. init runs on an IO coroutine: it scans fixed /dev/tty*
 * paths and opens the first usable one with file streams, and only if none works it scans attached
 * USB devices by vendor ID and claims a bulk OUT endpoint. openCashBox sends drawer commands
 * through whichever channel init set up, chosen by isUsbDirect, and runs a shell script against
 * the device path when no channel reports success. If openCashBox is called before any connection
 * exists, it starts init itself, guarded by initPending. Results reach callers only through
 * callbacks posted to the main thread, and release clears the state so that init can run again.
 */
package com.selvolix.weighingscale.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.selvolix.weighingscale.POSApplication
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 串口钱箱工具类
 * 支持通过 USB-Serial、USB 直连或系统串口连接的钱箱
 * 
 * 使用方法:
 * 1. 调用 CashBoxUtil.init(context) 初始化
 * 2. 调用 CashBoxUtil.openCashBox() 开钱箱
 * 
 * 注意: 错误只记录日志或通过回调返回，不会向调用方抛出
 */
object CashBoxUtil {
    private const val TAG = "CashBoxUtil"
    
    // ESC/POS 钱箱打开命令 (ESC p 0 25 250) - 打开Pin 2
    private val OPEN_CASH_BOX_CMD = byteArrayOf(0x1B, 0x70, 0x00, 0x19.toByte(), 0xFA.toByte())
    
    // 初始化命令 (ESC @)
    private val INIT_CMD = byteArrayOf(0x1B, 0x40)
    
    // 串口对象
    private var outputStream: FileOutputStream? = null
    /**
     * Opened on the same path as outputStream by openSerialPort, and closed together with it.
     */
    private var inputStream: FileInputStream? = null
    /**
     * Taken from outputStream and checked with valid() so that a stream without a usable
     * descriptor is rejected before any command is sent.
     */
    private var fileDescriptor: FileDescriptor? = null
    
    // USB设备对象
    private var usbManager: UsbManager? = null
    /**
     * Set as soon as openUsbDevice is tried, so it can refer to a device that failed to open.
     */
    private var usbDevice: UsbDevice? = null
    /**
     * Opened by openUsbDevice; a non-null value here means an interface was claimed or an attempt
     * is still in progress.
     */
    private var usbConnection: UsbDeviceConnection? = null
    /**
     * The first bulk OUT endpoint on a claimed interface; openCashBoxSync uses it as the target of
     * bulkTransfer.
     */
    private var usbEndpoint: UsbEndpoint? = null
    
    /**
     * Holds the result of the latest init run; the checks in openCashBoxSync, isConnected and
     * getSerialInfo also look at currentSerialPath and isUsbDirect.
     */
    private var isInitialized = false
    /**
     * Ensures only one automatic init is started from openCashBoxSync at a time; it is cleared in
     * that init's callback whether it succeeds or fails.
     */
    private val initPending = AtomicBoolean(false)
    /**
     * Holds either a real device path such as /dev/ttyUSB0 or a label in the form "USB:
     * <productName>" set by openUsbDevice.
     */
    private var currentSerialPath: String? = null
    /**
     * When true, openCashBoxSync writes through bulkTransfer and ignores outputStream.
     */
    private var isUsbDirect = false
    
    /**
     * 初始化钱箱串口
     * 使用 CoroutineExceptionHandler 捕获所有异常，确保不影响APP崩溃
     */
    fun init(context: Context, onInitCallback: ((success: Boolean, message: String) -> Unit)? = null) {
        // 全局异常处理器，捕获所有协程中的异常
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            Log.e(TAG, "钱箱初始化协程异常（已拦截）: ${throwable.message}", throwable)
            // Posting through the main Looper makes this callback run on the same thread as the
            // callbacks sent with withContext(Dispatchers.Main).
            try {
                Handler(Looper.getMainLooper()).post {
                    onInitCallback?.invoke(false, "初始化异常: ${throwable.message}")
                }
            } catch (e: Exception) {
                // 忽略回调异常
            }
        }
        
        // Each call creates a new scope, so overlapping calls to init can run at the same time and
        // overwrite the shared fields.
        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            try {
                Log.d(TAG, "开始初始化钱箱...")
                
                if (context.applicationContext == null) {
                    Log.w(TAG, "Context无有效ApplicationContext，跳过钱箱初始化")
                    withContext(Dispatchers.Main) {
                        onInitCallback?.invoke(false, "Context无效，跳过钱箱初始化")
                    }
                    return@launch
                }
                
                // Only the USB scan uses usbManager, but a null value stops init before the serial
                // paths are tried as well.
                usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
                if (usbManager == null) {
                    Log.w(TAG, "无法获取USB服务，跳过钱箱初始化")
                    withContext(Dispatchers.Main) {
                        onInitCallback?.invoke(false, "无法获取USB服务")
                    }
                    return@launch
                }
                
                // 尝试常见的串口路径 (平板电脑POS系统)
                // 优先尝试 USB-Serial (ttyUSB*), 然后是系统串口
                var success = tryCommonPaths()
                
                // USB devices are scanned only after all fixed serial paths have failed, so a
                // working /dev node takes priority over any attached USB device.
                if (!success) {
                    // 尝试 USB-Serial 转串口设备
                    success = tryUsbSerial(context)
                }
                
                // Set before the callback runs, so a callback that calls openCashBox already sees
                // the new state.
                isInitialized = success
                
                if (success) {
                    Log.i(TAG, "钱箱初始化成功: ${getSerialInfo()}")
                    withContext(Dispatchers.Main) {
                        onInitCallback?.invoke(true, "钱箱初始化成功")
                    }
                } else {
                    Log.e(TAG, "钱箱初始化失败")
                    withContext(Dispatchers.Main) {
                        onInitCallback?.invoke(false, "钱箱初始化失败")
                    }
                }
                
            } catch (t: Throwable) {
                // 使用 Throwable 捕获所有异常和错误
                Log.e(TAG, "初始化异常: ${t.javaClass.simpleName}: ${t.message}", t)
                // Only exceptions thrown inside this block reach this catch; the
                // CoroutineExceptionHandler receives anything thrown after it, such as a failure
                // of this withContext call.
                withContext(Dispatchers.Main) {
                    onInitCallback?.invoke(false, "初始化异常: ${t.message}")
                }
            }
        }
    }
    
    /**
     * 尝试常见的串口路径
     */
    private fun tryCommonPaths(): Boolean {
        // 常见的平板电脑串口路径
        val commonPaths = listOf(
            "/dev/ttyUSB0",
            "/dev/ttyUSB1",
            "/dev/ttyUSB2",
            "/dev/ttyUSB3",
            "/dev/ttyACM0",
            "/dev/ttyACM1",
            "/dev/ttyACM2",
            "/dev/ttyACM3",
            "/dev/ttyS0",
            "/dev/ttyS1",
            "/dev/ttyS2",
            "/dev/ttyS3",
            "/dev/ttyHS0",
            "/dev/ttyHS1",
            "/dev/ttyHS2",
            "/dev/ttyHS3"
        )
        
        // Paths are tried in list order (ttyUSB, then ttyACM, ttyS, ttyHS), and the first one that
        // exists, is readable and writable, and also opens is kept.
        for (path in commonPaths) {
            val file = File(path)
            // A node that exists but lacks read or write access is skipped without an open
            // attempt.
            if (file.exists() && file.canRead() && file.canWrite()) {
                Log.d(TAG, "发现串口: $path")
                if (openSerialPort(path)) {
                    currentSerialPath = path
                    Log.i(TAG, "串口打开成功: $path")
                    return true
                }
            }
        }
        // All sixteen paths failed, so init goes on to the USB scan.
        return false
    }
    
    /**
     * 尝试 USB-Serial 转串口设备
     */
    private fun tryUsbSerial(context: Context): Boolean {
        try {
            // init has already checked usbManager, so this null return only applies if the field
            // is cleared in between.
            val manager = usbManager ?: return false
            
            // 常见的 USB-Serial VID
            val serialVids = listOf(
                0x067B,  // Prolific
                0x1A86,  // Qinheng (CH340/CH341)
                0x0403,  // FTDI
                0x10C4,  // Silicon Labs
                0x0483   // STMicroelectronics
            )
            
            // deviceList maps device names to devices, and iteration stops at the first device
            // that opens.
            val deviceList = manager.deviceList
            
            // 首先扫描所有USB设备，查找可能的钱箱
            for ((name, device) in deviceList) {
                val vid = device.vendorId
                val pid = device.productId
                
                // 打印所有USB设备到日志以便调试
                val vidHex = String.format("0x%04X", vid)
                val pidHex = String.format("0x%04X", pid)
                Log.d(TAG, "检查USB设备: $name, VID=$vidHex, PID=$pidHex")
                
                // 检查常见的USB转串口设备
                if (vid in serialVids) {
                    // A matching device that fails to open does not end the scan; the loop moves
                    // on to the next device.
                    Log.i(TAG, "发现USB转串口设备: $name")
                    
                    // 请求权限
                    if (!manager.hasPermission(device)) {
                        Log.d(TAG, "请求USB权限...")
                        val permissionIntent = PendingIntent.getBroadcast(
                            context, 0, 
                            Intent("com.selvolix.weighingscale.USB_PERMISSION"),
                            PendingIntent.FLAG_IMMUTABLE
                        )
                        // requestPermission does not block; the sleep below gives the user a fixed
                        // one-second window, after which hasPermission is checked again and the
                        // device is skipped if permission is still missing.
                        manager.requestPermission(device, permissionIntent)
                        
                        // 等待权限授予
                        Thread.sleep(1000)
                    }
                    
                    // The permission is checked again here because the request above may still be
                    // unanswered after the one-second wait.
                    if (manager.hasPermission(device) && openUsbDevice(context, device)) {
                        return true
                    }
                }
                
                // Sonix 设备直接连接
                if (vid == 0x0C45) {  // Sonix Technology
                    // Unlike the serial VIDs, the first Sonix device ends the scan with its open
                    // result, even if it fails.
                    Log.i(TAG, "发现Sonix钱箱设备!")
                    // A Sonix device without permission gets the same request and wait as the
                    // serial VIDs above.
                    if (!manager.hasPermission(device)) {
                        manager.requestPermission(device, PendingIntent.getBroadcast(
                            context, 0,
                            Intent("com.selvolix.weighingscale.USB_PERMISSION"),
                            PendingIntent.FLAG_IMMUTABLE
                        ))
                        Thread.sleep(1000)
                    }
                    // Called even if permission was not granted within the wait; a failed
                    // openDevice makes openUsbDevice return false.
                    return openUsbDevice(context, device)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "USB串口初始化失败: ${e.message}")
        }
        // Reached when there are no devices, no device matches, or an exception occurs; an
        // interrupted sleep also ends up in the catch above.
        return false
    }
    
    /**
     * 通过USB设备连接
     */
    private fun openUsbDevice(context: Context, device: UsbDevice): Boolean {
        try {
            val manager = usbManager ?: return false
            
            // The fields are filled in before success is known; on failure the connection is
            // closed and cleared below.
            usbDevice = device
            usbConnection = manager.openDevice(device)
            
            if (usbConnection == null) {
                Log.e(TAG, "无法打开USB设备")
                return false
            }
            
            // 查找端点
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                Log.d(TAG, "接口$i: class=${intf.interfaceClass}, endpointCount=${intf.endpointCount}")
                
                for (j in 0 until intf.endpointCount) {
                    val endpoint = intf.getEndpoint(j)
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                            // Passing true to claimInterface forces the kernel driver off the
                            // interface so that the app can write to it.
                            if (usbConnection!!.claimInterface(intf, true)) {
                                usbEndpoint = endpoint
                                isUsbDirect = true
                                // This label, not a file path, becomes currentSerialPath, which
                                // getSerialInfo reports and tryShellCommand reads.
                                currentSerialPath = "USB: ${device.productName ?: "Unknown"}"
                                Log.i(TAG, "USB连接成功")
                                return true
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "USB设备打开失败: ${e.message}")
        }
        // No suitable endpoint was found or an exception occurred, so the connection is closed so
        // it does not stay open unclaimed.
        usbConnection?.close()
        usbConnection = null
        return false
    }
    
    private fun openSerialPort(path: String): Boolean {
        try {
            val file = File(path)
            
            // 尝试修改设备文件权限
            try {
                // A failed chmod is only logged; the open below decides whether the node is
                // usable.
                Runtime.getRuntime().exec("chmod 666 $path").waitFor()
            } catch (e: Exception) {
                Log.w(TAG, "无法修改权限: ${e.message}")
            }
            
            outputStream = FileOutputStream(path)
            inputStream = FileInputStream(path)
            
            // 获取文件描述符
            fileDescriptor = outputStream?.fd
            // A missing or invalid descriptor closes both streams and reports failure, so the
            // caller moves on to the next path.
            if (fileDescriptor == null || !fileDescriptor!!.valid()) {
                Log.e(TAG, "无法获取有效的文件描述符")
                closeSerialStreams()
                return false
            }
            
            // 设置波特率 (使用 stty 命令)
            configureSerialPort(path)
            
            // 发送初始化命令
            outputStream?.write(INIT_CMD)
            outputStream?.flush()
            // Gives the device 100 ms after INIT_CMD before the port is reported as open.
            Thread.sleep(100)
            
            // Success does not depend on configureSerialPort, because any stty failure there is
            // swallowed.
            return true
            
        } catch (e: Exception) {
            Log.e(TAG, "串口打开失败: ${e.message}")
            closeSerialStreams()
            return false
        }
    }
    
    /**
     * Each close has its own try, so a failure closing one stream still lets the other close and
     * all three fields reset.
     */
    private fun closeSerialStreams() {
        try { outputStream?.close() } catch (e: Exception) { }
        try { inputStream?.close() } catch (e: Exception) { }
        outputStream = null
        inputStream = null
        fileDescriptor = null
    }
    
    /**
     * Baud rates are tried in list order, so 9600 is used whenever stty accepts it; if every rate
     * fails, the port keeps its current settings.
     */
    private fun configureSerialPort(path: String) {
        try {
            // 使用 stty 配置串口
            // 依次尝试各波特率, 8N1, 无流控, 第一个成功即停止
            val baudRates = listOf(9600, 19200, 115200, 57600, 38400)
            
            for (baudRate in baudRates) {
                val command = "stty -F $path $baudRate cs8 -parenb -cstopb -echo clocal -crtscts"
                Log.d(TAG, "执行stty: $command")
                val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
                val exitCode = process.waitFor()
                
                // A non-zero exit code moves on to the next rate; an exception ends the whole
                // loop.
                if (exitCode == 0) {
                    Log.d(TAG, "串口参数配置成功: $baudRate")
                    return
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "stty配置失败: ${e.message}")
        }
    }
    
    /**
     * 打开钱箱 (异步执行)
     * @param onOpenCallback 结果回调，在主线程执行
     */
    fun openCashBox(onOpenCallback: ((success: Boolean, message: String) -> Unit)? = null) {
        // The blocking writes and sleeps in openCashBoxSync run on the IO dispatcher, and only the
        // callback switches to the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val success = openCashBoxSync()
            
            withContext(Dispatchers.Main) {
                if (success) {
                    Log.i(TAG, "钱箱已打开!")
                    onOpenCallback?.invoke(true, "钱箱已打开")
                } else {
                    Log.e(TAG, "钱箱打开失败")
                    onOpenCallback?.invoke(false, "钱箱打开失败")
                }
            }
        }
    }
    
    /**
     * 打开钱箱 (同步版本，用于内部调用)
     * @return true 表示命令发送成功
     */
    private fun openCashBoxSync(): Boolean {
        // All three checks must show no connection, and compareAndSet must switch initPending from
        // false to true, so a second call while an init is pending does not start another one.
        if (!isInitialized && currentSerialPath == null && !isUsbDirect && initPending.compareAndSet(false, true)) {
            Log.w(TAG, "钱箱未初始化，尝试初始化...")
            try {
                // init returns right after launching its coroutine, so the sends below run against
                // whatever state exists at this moment.
                init(POSApplication.instance) { _, _ -> initPending.set(false) }
            } catch (e: Throwable) {
                initPending.set(false)
                Log.e(TAG, "无法初始化钱箱: ${e.message}")
                return false
            }
        }
        
        try {
            // 尝试多种命令格式
            val commands = listOf(
                // 标准ESC/POS命令 - Pin 2
                "标准ESC/POS" to OPEN_CASH_BOX_CMD,
                // 简单脉冲 (BEL)
                "简单脉冲" to byteArrayOf(0x07),
                // 双重脉冲
                "双重脉冲" to byteArrayOf(0x07, 0x07),
                // 三重脉冲
                "三重脉冲" to byteArrayOf(0x07, 0x07, 0x07)
            )
            
            // On USB a command that fails moves on to the next one; for example, if 3 of 5 bytes
            // of the ESC/POS command are written, the single BEL byte is tried next.
            for ((name, cmd) in commands) {
                Log.d(TAG, "尝试命令: $name")
                
                // If usbConnection is null, bulkTransfer is not called, bytesWritten is null, and
                // the failure branch runs.
                if (isUsbDirect) {
                    // USB直接连接
                    val bytesWritten = usbConnection?.bulkTransfer(usbEndpoint, cmd, cmd.size, 1000)
                    
                    // 只有完整命令才算成功!
                    // bytesWritten == -1 表示失败
                    // bytesWritten < cmd.size 表示部分写入，不算成功!
                    // 只有 bytesWritten == cmd.size 才表示完美发送成功!
                    if (bytesWritten == cmd.size) {
                        Log.i(TAG, "✅ 钱箱命令发送成功! ($bytesWritten/${cmd.size} bytes)")
                        return true
                    } else if (bytesWritten != null && bytesWritten > 0) {
                        Log.w(TAG, "⚠️ PARTIAL write: $bytesWritten/${cmd.size} bytes - NOT counting as success")
                        // 继续尝试下一个命令，不返回 true
                    } else {
                        Log.d(TAG, "❌ 写入失败: $bytesWritten")
                    }
                    
                } else if (outputStream != null) {
                    // 传统串口
                    outputStream?.write(cmd)
                    // On serial the first command always returns true, so the BEL variants are
                    // sent only over USB; the command is written four times in all, 20 bytes for
                    // the 5-byte ESC/POS sequence.
                    outputStream?.flush()
                    
                    Thread.sleep(200)
                    for (i in 1..3) {
                        outputStream?.write(cmd)
                        outputStream?.flush()
                        Thread.sleep(100)
                    }
                    Log.i(TAG, "钱箱命令发送成功!")
                    return true
                }
            }
            
            // 尝试shell命令
            return tryShellCommand()
            
        } catch (e: Exception) {
            Log.e(TAG, "开钱箱异常: ${e.message}")
            return false
        }
    }
    
    /**
     * Reached when USB sends fail for all four commands, or when neither a USB connection nor an
     * output stream exists.
     */
    private fun tryShellCommand(): Boolean {
        try {
            // Without any earlier connection, the script targets /dev/ttyUSB0.
            val path = currentSerialPath ?: "/dev/ttyUSB0"
            // 路径用单引号包裹并转义，避免被 shell 解释
            val quotedPath = "'" + path.replace("'", "'\\''") + "'"
            // trimIndent removes the shared indentation, so the script starts at column 0; sh -c
            // treats the #! line as a comment.
            val shellCommand = """
                #!/bin/sh
                stty -F $quotedPath 9600 cs8 -parenb -cstopb -echo clocal
                printf '\x07' > $quotedPath || exit 1
                sleep 0.1
                printf '\x07' > $quotedPath
                sleep 0.1
                printf '\x07' > $quotedPath
                exit 0
            """.trimIndent()
            
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", shellCommand))
            val exitCode = process.waitFor()
            
            // Only a failure of the first printf sets a non-zero exit code; the later printf lines
            // are followed by exit 0 whatever their result.
            if (exitCode == 0) {
                Log.i(TAG, "Shell开钱箱成功")
                return true
            } else {
                Log.e(TAG, "Shell开钱箱失败: 退出码 $exitCode")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Shell开钱箱异常: ${e.message}")
        }
        return false
    }
    
    /**
     * 获取串口信息
     */
    fun getSerialInfo(): String {
        // For example, after a serial open this returns "钱箱: /dev/ttyS1, USB直连: false", and with
        // no connection it returns "钱箱未初始化".
        return if (currentSerialPath != null || isUsbDirect) {
            "钱箱: ${currentSerialPath ?: "未知"}, USB直连: $isUsbDirect"
        } else {
            "钱箱未初始化"
        }
    }
    
    /**
     * 释放串口资源
     */
    fun release() {
        // Clearing isInitialized, currentSerialPath and isUsbDirect lets the next openCashBoxSync
        // call start an automatic init again.
        try {
            outputStream?.close()
            inputStream?.close()
            usbConnection?.close()
            
            outputStream = null
            inputStream = null
            usbConnection = null
            usbEndpoint = null
            isUsbDirect = false
            isInitialized = false
            currentSerialPath = null
            Log.d(TAG, "钱箱资源已释放")
        } catch (e: Exception) {
            Log.e(TAG, "释放资源失败: ${e.message}")
        }
    }
    
    /**
     * 检查钱箱是否已连接
     */
    fun isConnected(): Boolean {
        // Returns true if any one of the three state fields shows a connection; it does not probe
        // the device.
        return isInitialized || currentSerialPath != null || isUsbDirect
    }
}
