/*
 * Opens a point-of-sale cash drawer by sending a fixed list of byte commands over the first
 * transport that accepts one, and reports on the attached hardware. openDrawer tries USB host
 * transfers, then serial device files, then a USB-to-serial path, and stops at the first
 * successful OpenResult. openDrawerAsync runs the same chain on the IO dispatcher and delivers the
 * result on the main thread. The USB paths share the VID/PID table and a blocking permission
 * request, and the serial paths share the candidate path list and sendViaSerialPort. diagnose and
 * getDiagnosticReport read the same tables and findSerialDevicePath but never send a command.
 */
package com.selvolix.weighingscale.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 中国收银机钱箱控制器
 * 
 * 依次尝试的方式：
 * 1. USB Host方式 (Bulk Transfer / Control Transfer)
 * 2. 串口设备方式
 * 3. USB转串口方式
 */
object ChinaCashDrawerController {
    
    private const val TAG = "ChinaCashDrawer"
    
    // USB权限请求
    const val ACTION_USB_PERMISSION = "com.selvolix.weighingscale.CASH_DRAWER_USB_PERMISSION"
    
    /**
     * Outcome of one attempt. method names the transport that produced it: "usb_host",
     * "usb_host_control", "serial", "usb_serial", "usb_serial_virtual", or "none" for the combined
     * failure. device holds a USB device name or file path, or null when no device was found.
     */
    data class OpenResult(
        val success: Boolean,
        val method: String,           // 使用的方式
        val device: String?,          // 设备路径或名称
        val message: String
    )
    
    /**
     * 钱箱命令，相等性只按名称判断
     */
    data class CommandInfo(
        val name: String,
        val command: ByteArray
    ) {
        /**
         * Equality uses only name, so two entries with the same name and different bytes compare
         * equal. The generated data-class equals would compare the ByteArray by reference, so two
         * identical commands would otherwise never be equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as CommandInfo
            return name == other.name
        }
        
        /**
         * Hashing name alone keeps hashCode consistent with the name-only equals above.
         */
        override fun hashCode(): Int = name.hashCode()
    }
    
    /**
     * 中国收银机钱箱命令
     */
    private val CASH_DRAWER_COMMANDS = listOf(
        // ========== ESC/POS标准命令 ==========
        CommandInfo("ESC/POS Pin2 标准", byteArrayOf()),
        CommandInfo("ESC/POS Pin5 标准", byteArrayOf()),
        
        // ========== 其他变体命令 ==========
        CommandInfo("", byteArrayOf()),
        CommandInfo("", byteArrayOf(7)),
        CommandInfo("", byteArrayOf(7, 7)),
        CommandInfo("", byteArrayOf(7, 7, 7)),
        CommandInfo("", byteArrayOf(7, 7, 7, 7, 7)),
        CommandInfo("", byteArrayOf()),
        CommandInfo("", byteArrayOf()),
        CommandInfo("", byteArrayOf()),
        CommandInfo("", byteArrayOf()),
        CommandInfo("", byteArrayOf()),
        CommandInfo("", byteArrayOf()),
        CommandInfo("", byteArrayOf())
    )
    
    // ========================================================================
    // 候选的钱箱串口设备路径（按顺序检查）
    // ========================================================================
    private val CASH_DRAWER_DEVICE_PATHS = listOf(
        "/dev/pos_drawer",
        "/dev/pos_cashbox",
        "/dev/pos_cash_drawer",
        "/dev/pos_money_drawer",
        "/dev/pos_cash",
        "/dev/cash_drawer",
        "/dev/cashbox",
        "/dev/money_drawer",
        "/dev/drawer",
        "/dev/ttyPOS0",
        "/dev/ttyPOS1",
        "/dev/pos_serial0",
        "/dev/pos_serial1",
        "/dev/mcb_drawer",
        "/dev/serial_drawer",
        
        // ========== USB转串口 ==========
        "/dev/ttyUSB0",
        "/dev/ttyUSB1",
        "/dev/ttyUSB2",
        
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    )
    
    // ========================================================================
    // 钱箱VID:PID列表（用于识别USB钱箱设备）
    // ========================================================================
    // 0xFFFF 表示任意 PID
    private val CASH_DRAWER_VID_PID = listOf<Pair<Int, Int>>(
        Pair(0x067B, 0x2303),
        Pair(0x1A86, 0x7523),
        Pair(0x1A86, 0x5584),
        Pair(0x0403, 0x6001),
        Pair(0x10C4, 0xEA60),
        Pair(0x0416, 0xFFFF),
        Pair(0x0483, 0xFFFF),
        Pair(0x0548, 0xFFFF),
        Pair(0x1504, 0xFFFF),
        Pair(0x0DD4, 0xFFFF)
    )
    
    /**
     * This launches on Dispatchers.IO because openDrawer blocks on USB transfers, sleeps, shell
     * processes and possibly the permission wait. The callback is switched to Main so it may
     * update UI. A new scope is created for each call and is not kept, so the work cannot be
     * cancelled from here.
     */
    fun openDrawerAsync(context: Context, callback: (OpenResult) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = openDrawer(context)
            withContext(Dispatchers.Main) {
                callback(result)
            }
        }
    }
    
    /**
     * 打开钱箱 - 多方式尝试
     */
    fun openDrawer(context: Context): OpenResult {
        // Order matters. Each method returns immediately on success, so a later transport is tried
        // only after every earlier one has produced success = false.
        Log.i(TAG, "===========================================")
        Log.i(TAG, "开始打开钱箱 - 中国收银机专用版")
        Log.i(TAG, "===========================================")
        
        // 方法1: 尝试USB Host方式
        Log.d(TAG, ">>> 方法1: 尝试USB Host 接口...")
        // Method 1 reports failure both when no device matches and when every transfer fails, so
        // reaching method 2 does not mean that no USB device is attached.
        val usbHostResult = tryUsbHostMethod(context)
        if (usbHostResult.success) {
            Log.i(TAG, "" + usbHostResult.message)
            return usbHostResult
        } else {
            Log.w(TAG, "" + usbHostResult.message)
        }
        
        // 方法2: 尝试串口设备方式
        Log.d(TAG, ">>> 方法2: 尝试串口设备方式...")
        val serialResult = trySerialDeviceMethod(context)
        if (serialResult.success) {
            Log.i(TAG, "✅ 串口设备方式成功: ${serialResult.message}")
            return serialResult
        } else {
            Log.w(TAG, "" + serialResult.message)
        }
        
        // 方法3: 尝试USB转串口方式
        Log.d(TAG, ">>> 方法3: 尝试USB转串口方式...")
        // When no serial node is found, method 3 falls back to the same sendDrawerCommandViaUsb as
        // method 1. A device that method 1 matched by VID/PID and failed on can therefore be tried
        // a second time here.
        val usbSerialResult = tryUsbToSerialMethod(context)
        if (usbSerialResult.success) {
            Log.i(TAG, "✅ USB转串口方式成功: ${usbSerialResult.message}")
            return usbSerialResult
        } else {
            Log.w(TAG, "❌ USB转串口方式失败: ${usbSerialResult.message}")
        }
        
        Log.e(TAG, "❌ 所有方法都失败了!")
        
        // This is reached only after all three methods have returned success = false. Method
        // "none" and a null device mark the combined failure.
        return OpenResult(
            success = false,
            method = "none",
            device = null,
            message = "无法打开钱箱，请检查连接和配置"
        )
    }
    
    // ========================================================================
    // 方法1: USB Host方式 - 支持Control Transfer和Bulk Transfer
    // ========================================================================
    private fun tryUsbHostMethod(context: Context): OpenResult {
        // Any exception from the manager, the permission request or the transfers becomes a failed
        // result, so openDrawer can move on to the serial method.
        return try {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            
            // 查找钱箱设备
            val cashDrawerDevice = findCashDrawerUsbDevice(context)
            if (cashDrawerDevice == null) {
                return OpenResult(false, "usb_host", null, "未找到钱箱USB设备")
            }
            
            Log.i(TAG, "找到钱箱设备: ${cashDrawerDevice.deviceName}")
            Log.i(TAG, "" + 
                String.format("", cashDrawerDevice.vendorId) + ", " +
                "PID=" + String.format("", cashDrawerDevice.productId))
            
            // 检查权限
            if (!usbManager.hasPermission(cashDrawerDevice)) {
                Log.d(TAG, "" + "")
                // This blocks the calling thread until the user answers the system dialog.
                val granted = requestUsbPermission(context, usbManager, cashDrawerDevice)
                if (!granted) {
                    // A refusal returns with the device name set. A non-null device separates
                    // "found but denied" from "not found", which has a null device.
                    return OpenResult(false, "usb_host", cashDrawerDevice.deviceName, "")
                }
            }
            
            // 尝试发送命令
            val result = sendDrawerCommandViaUsb(context, cashDrawerDevice)
            result
            
        } catch (e: Exception) {
            Log.e(TAG, "" + "${e.message}")
            OpenResult(false, "usb_host", null, "${e.message}")
        }
    }
    
    /**
     * 查找钱箱USB设备
     */
    private fun findCashDrawerUsbDevice(context: Context): UsbDevice? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // A null device list gives null, the same as finding no match.
        val deviceList = usbManager.deviceList ?: return null
        
        Log.d(TAG, "" + "${deviceList.size}")
        
        // 首先查找已知VID/PID
        for ((name, device) in deviceList) {
            val vid = device.vendorId
            val pid = device.productId
            
            // Each device goes through three tests in order, and the first hit returns: a VID
            // match with the exact PID or the 0xFFFF wildcard, then any interface of USB class 7,
            // then a keyword in the lowercased product name. Devices are visited in the map's
            // iteration order, so when two devices match, the earlier one wins. For example, VID
            // 0x0483 with PID 0x1234 matches through its wildcard entry.
            for ((targetVid, targetPid) in CASH_DRAWER_VID_PID) {
                if (vid == targetVid && (targetPid == 0xFFFF || pid == targetPid)) {
                    Log.i(TAG, "找到钱箱设备 (VID=${String.format("", vid)}, PID=${String.format("", pid)}): $name")
                    return device
                }
            }
            
            // 检查是否是打印机接口（类7）
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                // Class 7 is the USB printer class, so a receipt printer that drives the drawer
                // port is chosen even when its VID is not in the table.
                if (intf.interfaceClass == 7) { // 类7是打印机
                    Log.i(TAG, "找到打印机设备: $name")
                    return device
                }
            }
            
            // 检查设备名称是否包含钱箱关键字
            val deviceName = device.productName?.lowercase() ?: ""
            val drawerKeywords = listOf("drawer", "cash", "money", "box", "", "")
            for (keyword in drawerKeywords) {
                if (deviceName.contains(keyword)) {
                    Log.i(TAG, "" + name)
                    return device
                }
            }
        }
        
        // 没有可识别的钱箱/打印机设备：不拿无关设备（扫码枪、秤、键盘）去发钱箱命令
        return null
    }
    
    /**
     * 通过USB发送钱箱命令 - 尝试所有可用接口和端点
     */
    private fun sendDrawerCommandViaUsb(context: Context, device: UsbDevice): OpenResult {
        return try {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // openDevice returns null when the device cannot be opened. That case is reported as a
            // failed result instead of being thrown.
            val connection = usbManager.openDevice(device)
            
            if (connection == null) {
                return OpenResult(false, "usb_host", device.deviceName, "无法打开USB设备")
            }
            
            // The outer finally closes the connection on every exit, including the early success
            // returns from inside the loops.
            try {
                // 遍历所有接口
                for (i in 0 until device.interfaceCount) {
                    val intf = device.getInterface(i)
                    Log.d(TAG, "$i: class=${intf.interfaceClass}, endpoints=${intf.endpointCount}")
                    
                    // 尝试获取接口
                    if (!connection.claimInterface(intf, true)) {
                        // An interface that cannot be claimed is skipped. Passing force = true
                        // asks the system to detach a kernel driver first.
                        Log.w(TAG, "无法获取接口$i")
                        continue
                    }
                    
                    // The inner finally releases each claimed interface before the next one is
                    // claimed or the method returns.
                    try {
                        // 遍历所有端点
                        for (j in 0 until intf.endpointCount) {
                            val endpoint = intf.getEndpoint(j)
                            // These labels are used only in the log line below. The transfer
                            // decisions read the endpoint constants directly.
                            val direction = if (endpoint.direction == UsbConstants.USB_DIR_OUT) "OUT" else ""
                            val type = when (endpoint.type) {
                                UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
                                UsbConstants.USB_ENDPOINT_XFER_CONTROL -> ""
                                UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISO"
                                UsbConstants.USB_ENDPOINT_XFER_INT -> "INT"
                                else -> "?"
                            }
                            
                            Log.d(TAG, "$j: type=$type, direction=$direction, maxPacket=${endpoint.maxPacketSize}")
                            
                            // Only OUT endpoints are written to, and every command is tried on
                            // each one in list order. The first bulkTransfer that returns a
                            // non-negative byte count counts as success. A negative return means
                            // an error or a timeout after 2000 ms, so a stalled endpoint can cost
                            // up to two seconds per command.
                            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                                // 尝试发送钱箱命令
                                for (cmdInfo in CASH_DRAWER_COMMANDS) {
                                    Log.d(TAG, "" + "${cmdInfo.name}")
                                    
                                    val bytesTransferred = connection.bulkTransfer(
                                        endpoint, cmdInfo.command, cmdInfo.command.size, 2000
                                    )
                                    
                                    Log.d(TAG, "" + "$bytesTransferred bytes")
                                    
                                    if (bytesTransferred >= 0) {
                                        Log.i(TAG, "✅ 命令发送成功: ${cmdInfo.name}")
                                        return OpenResult(true, "usb_host", device.deviceName, 
                                            "" + "${cmdInfo.name}")
                                    }
                                }
                            }
                        }
                        
                        // 端点发送失败后尝试Control Transfer
                        Log.d(TAG, "尝试Control Transfer...")
                        // Once the endpoints of an interface are used up, the first three commands
                        // are sent as a control request with request 0x03 and value and index 0.
                        // This runs once for each claimed interface, so a device with two
                        // interfaces repeats it.
                        for (cmdInfo in CASH_DRAWER_COMMANDS.take(3)) {
                            val controlResult = connection.controlTransfer(
                                0x40, // Vendor Out
                                0x03, // bRequest
                                0, 0,
                                cmdInfo.command,
                                cmdInfo.command.size,
                                2000
                            )
                            Log.d(TAG, "  Control Transfer (${cmdInfo.name}): $controlResult")
                            
                            // Success follows the same rule as bulk: any non-negative return ends
                            // the search and is reported with method "usb_host_control".
                            if (controlResult >= 0) {
                                Log.i(TAG, "✅ Control Transfer成功: ${cmdInfo.name}")
                                return OpenResult(true, "usb_host_control", device.deviceName, 
                                    "" + "${cmdInfo.name}")
                            }
                        }
                    } finally {
                        connection.releaseInterface(intf)
                    }
                }
                
                // This is reached only when no interface could be claimed or no transfer on any
                // claimed interface returned a non-negative value.
                OpenResult(false, "usb_host", device.deviceName, "所有命令都发送失败")
            } finally {
                connection.close()
            }
            
        } catch (e: Exception) {
            // Exceptions from claiming, transferring or closing arrive here. The result keeps the
            // device name so the caller still knows which device failed.
            Log.e(TAG, "" + "${e.message}")
            OpenResult(false, "usb_host", device.deviceName, "${e.message}")
        }
    }
    
    // ========================================================================
    // 方法2: 串口设备方式 - 尝试写入串口设备文件
    // ========================================================================
    private fun trySerialDeviceMethod(context: Context): OpenResult {
        // This picks one device path and tries every command on it in order. If all commands fail
        // on that path, no other candidate path is tried.
        Log.d(TAG, "尝试串口设备方式...")
        
        // 首先尝试找到可用的设备文件
        val devicePath = findSerialDevicePath()
        
        if (devicePath == null) {
            Log.w(TAG, "未找到串口设备")
            return OpenResult(false, "serial", null, "未找到串口设备")
        }
        
        Log.i(TAG, "找到串口设备: $devicePath")
        
        // 尝试发送所有钱箱命令
        for (cmdInfo in CASH_DRAWER_COMMANDS) {
            Log.d(TAG, "" + "${cmdInfo.name}")
            
            // Each call can start several shell processes and sleeps about 300 ms, so a full pass
            // over the command list on an unresponsive device takes several seconds.
            val success = sendViaSerialPort(devicePath, cmdInfo.command)
            
            if (success) {
                Log.i(TAG, "✅ 串口方式成功: ${cmdInfo.name}")
                return OpenResult(true, "serial", devicePath, "" + "${cmdInfo.name}")
            }
        }
        
        return OpenResult(false, "serial", devicePath, "所有命令发送失败")
    }
    
    /**
     * 查找串口设备路径
     * 优先选择可写的设备
     */
    private fun findSerialDevicePath(): String? {
        // 遍历所有候选路径
        for (path in CASH_DRAWER_DEVICE_PATHS) {
            // First pass: the first candidate in list order that both exists and is writable. A
            // writable later path therefore beats an earlier path that exists but is not writable.
            val file = File(path)
            if (file.exists() && file.canWrite()) {
                Log.d(TAG, "找到可写设备: $path")
                return path
            }
        }
        
        // 如果没有可写的设备，返回第一个存在的设备
        for (path in CASH_DRAWER_DEVICE_PATHS) {
            // The second pass returns the first path that merely exists. sendViaSerialPort then
            // tries a chmod before writing.
            val file = File(path)
            if (file.exists()) {
                Log.d(TAG, "找到设备(仅存在): $path")
                return path
            }
        }
        
        // 尝试查找所有可能的设备
        val devDir = File("/dev")
        // As a last resort, this scans the top level of /dev for a writable non-directory whose
        // lowercased name passes the name filter. listFiles returns null when /dev cannot be
        // listed, which leaves this step without a result.
        if (devDir.exists()) {
            val files = devDir.listFiles()
            files?.firstOrNull { 
                !it.isDirectory && 
                it.canWrite() &&
                it.name.lowercase().let { name ->
                    name.startsWith("") || 
                    name.contains("pos") || 
                    name.contains("drawer")
                }
            }?.let {
                Log.d(TAG, "" + "${it.absolutePath}")
                return it.absolutePath
            }
        }
        
        // Null means none of the three passes found a path. Both callers treat this as "no serial
        // device".
        return null
    }
    
    /**
     * 通过串口设备文件发送命令
     * 必要时先修改设备文件权限，然后通过printf方式写入命令
     */
    private fun sendViaSerialPort(devicePath: String, command: ByteArray): Boolean {
        // fos is declared outside the try so the finally block can close it whichever step fails.
        var fos: FileOutputStream? = null
        return try {
            // 检查设备文件
            val file = File(devicePath)
            if (!file.exists()) {
                Log.w(TAG, "串口文件不存在: $devicePath")
                return false
            }
            
            // 检查可写权限
            if (!file.canWrite()) {
                // When the file is not writable, a chmod 666 shell command is attempted. Its
                // failure is only logged, and the FileOutputStream open that follows decides
                // whether the method continues.
                try {
                    Runtime.getRuntime().exec("chmod 666 $devicePath").waitFor()
                } catch (e: Exception) {
                    Log.w(TAG, "无法修改权限: ${e.message}")
                }
            }
            
            // 打开输出流
            fos = FileOutputStream(devicePath)
            
            // 额外配置串口
            try {
                // Reaching this point means FileOutputStream opened the device, which proves write
                // access. The stream itself never receives a byte, because the data goes through
                // shell commands. This extra shell step is best effort, and its failures are only
                // logged.
                Runtime.getRuntime().exec(arrayOf("", "", "" + devicePath + "")).waitFor()
            } catch (e: Exception) {
                Log.w(TAG, "" + "${e.message}")
            }
            
            // 通过printf方式写入
            val cmdStr = command.joinToString("") { String.format("", if (it < 0) it + 256 else it) }
            
            // 尝试多次发送，至少一次写入成功（退出码0）才算发送成功
            var sent = false
            // Each byte is turned into text by the format above, with negative bytes shifted by
            // 256 into 0..255 (for example, -1 becomes 255). The joined text is sent three times
            // through a shell printf redirected to the device. sent becomes true if any of the
            // three processes exits with code 0, and the 100 ms sleep also follows the last
            // attempt.
            for (i in 1..3) {
                try {
                    val printfCmd = "printf '$cmdStr' > '$devicePath'"
                    if (Runtime.getRuntime().exec(arrayOf("", "", printfCmd)).waitFor() == 0) sent = true
                    Log.d(TAG, "" + "${i}")
                    Thread.sleep(100) // 每次发送间隔
                } catch (e: Exception) {
                    Log.w(TAG, "" + "${i}" + "${e.message}")
                }
            }
            
            sent
        } catch (e: Exception) {
            // Any exception, including FileNotFoundException when the open is refused, makes the
            // method report false.
            Log.e(TAG, "串口发送异常: ${e.message}")
            false
        } finally {
            // 关闭流
            try {
                // Close errors are ignored because the result has already been decided.
                fos?.close()
            } catch (e: Exception) {
                // 忽略关闭错误
            }
        }
    }
    
    // ========================================================================
    // 方法3: USB转串口方式 - 查找USB转串口设备
    // ========================================================================
    private fun tryUsbToSerialMethod(context: Context): OpenResult {
        // Unlike method 1, this uses only the VID/PID table, so devices matched by printer class
        // or name keyword are never chosen here.
        Log.d(TAG, "尝试USB转串口方式...")
        
        // 查找USB转串口设备
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList ?: return OpenResult(false, "usb_serial", null, "")
        
        var targetDevice: UsbDevice? = null
        for ((name, device) in deviceList) {
            val vid = device.vendorId
            val pid = device.productId
            
            // 查找已知的USB转串口芯片
            for ((targetVid, targetPid) in CASH_DRAWER_VID_PID) {
                if (vid == targetVid && (targetPid == 0xFFFF || pid == targetPid)) {
                    targetDevice = device
                    Log.i(TAG, "找到USB转串口设备: $name" + "" + String.format("", vid) + ", PID=" + String.format("", pid) + ")")
                    break
                }
            }
            // The inner break leaves only the table loop. This check stops the device loop as
            // well, so the first matching device in map order is used.
            if (targetDevice != null) break
        }
        
        if (targetDevice == null) {
            return OpenResult(false, "usb_serial", null, "未找到USB转串口设备")
        }
        
        // 检查权限并请求
        if (!usbManager.hasPermission(targetDevice)) {
            // This is the same blocking permission request as in method 1. A refusal returns
            // failure without opening the device.
            val granted = requestUsbPermission(context, usbManager, targetDevice)
            if (!granted) {
                return OpenResult(false, "usb_serial", targetDevice.deviceName, "")
            }
        }
        
        // 优先尝试虚拟串口节点，失败后直接通过USB发送
        return openViaVirtualSerial(context, targetDevice)
    }
    
    /**
     * 通过虚拟串口发送命令
     */
    private fun openViaVirtualSerial(context: Context, device: UsbDevice): OpenResult {
        // 尝试查找USB设备对应的串口设备节点
        val deviceNode = findDeviceNodeForUsbDevice(device)
        
        // The node must be found and must still exist. Every command is then tried through
        // sendViaSerialPort. Only when none succeeds, or no node exists, does the code fall back
        // to raw USB transfers on the same device.
        if (deviceNode != null && File(deviceNode).exists()) {
            Log.i(TAG, "找到虚拟串口: $deviceNode")
            
            for (cmdInfo in CASH_DRAWER_COMMANDS) {
                if (sendViaSerialPort(deviceNode, cmdInfo.command)) {
                    return OpenResult(true, "usb_serial_virtual", deviceNode, "" + "${cmdInfo.name}")
                }
            }
        }
        
        // 如果找不到串口节点，尝试通过USB直接发送数据
        return sendDrawerCommandViaUsb(context, device)
    }
    
    private fun findDeviceNodeForUsbDevice(device: UsbDevice): String? {
        // 尝试通过USB总线路径映射到串口
        val vid = String.format("", device.vendorId)
        val pid = String.format("", device.productId)
        
        val possiblePaths = arrayOf(
            "/dev/bus/usb/*/${vid}:${pid}",
            "/dev/*ttyUSB",  // /dev 下名称含 ttyUSB 的节点
            ""
        )
        
        for (pattern in possiblePaths) {
            if (pattern.contains("*")) {
                // 处理通配符
                val parts = pattern.split("*")
                // A pattern with more than one '*' splits into more than two parts and is skipped.
                if (parts.size == 2) {
                    val baseDir = File(parts[0])
                    if (baseDir.exists()) {
                        baseDir.listFiles()?.firstOrNull { it.name.contains(parts[1].replace("/", "")) && it.canWrite() }?.let {
                            return it.absolutePath
                        }
                    }
                }
            } else {
                val file = File(pattern)
                if (file.exists()) {
                    return pattern
                }
            }
        }
        
        return null
    }
    
    // ========================================================================
    // USB权限请求
    // ========================================================================
    private fun requestUsbPermission(context: Context, usbManager: UsbManager, device: UsbDevice): Boolean {
        Log.d(TAG, "" + "${device.deviceName}")
        
        // A device that already has permission returns true at once, without registering a
        // receiver or showing a dialog.
        if (usbManager.hasPermission(device)) {
            Log.d(TAG, "USB设备已有权限")
            return true
        }
        
        try {
            // 用户在系统弹窗中作答（允许、拒绝或关闭弹窗）后，系统发出这条广播
            val answered = CountDownLatch(1)
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) = answered.countDown()
            }
            // The receiver is registered before requestPermission, so the answer broadcast cannot
            // arrive before anything is listening. RECEIVER_NOT_EXPORTED limits which senders can
            // deliver to it.
            ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED)
            // The receiver ignores the intent's extras and the grant is checked again afterwards,
            // so the result does not depend on what the system puts into this intent.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0,
                Intent(ACTION_USB_PERMISSION),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            usbManager.requestPermission(device, pendingIntent)
            
            // 等待用户作答
            answered.await()
            // await has no timeout, so the calling thread stays blocked until the dialog is
            // answered. The receiver is unregistered only after that.
            context.unregisterReceiver(receiver)
            
            // The final answer comes from hasPermission, not from the broadcast, so refusing and
            // dismissing the dialog both give false.
            return if (usbManager.hasPermission(device)) {
                Log.d(TAG, "USB权限授予成功")
                true
            } else {
                Log.w(TAG, "USB权限请求未成功完成")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "" + "${e.message}")
            return false
        }
    }
    
    // ========================================================================
    // 钱箱诊断功能 - 检测设备状态
    // ========================================================================
    
    data class DiagnosticInfo(
        val usbHostSupported: Boolean,
        val usbDeviceCount: Int,
        val possibleDrawerDevices: List<String>,
        val detectedDevicePath: String?,
        val detectedVidPid: Pair<Int, Int>?,
        val hasPermission: Boolean,
        val suggestions: List<String>
    )
    
    /**
     * 诊断钱箱状态 - 检测USB设备和串口状态
     */
    fun diagnose(context: Context): DiagnosticInfo {
        /**
         * Unlike openDrawer, this sends no command and requests no permission. It only reads the
         * USB device list, permission state and the file system.
         */
        val suggestions = mutableListOf<String>()
        val foundDevices = mutableListOf<String>()
        
        // 检查USB Host支持
        val usbHostSupported = context.packageManager
            .hasSystemFeature(android.content.pm.PackageManager.FEATURE_USB_HOST)
        
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList ?: emptyMap()
        
        var detectedVidPid: Pair<Int, Int>? = null
        var hasPermission = false
        var detectedDevicePath: String? = null
        
        // 遍历USB设备，找到第一个匹配的钱箱设备后停止
        for ((name, device) in deviceList) {
            val vid = device.vendorId
            val pid = device.productId
            // Every USB device visited is listed, but the loop stops after the first VID/PID
            // match. Devices after that one in map order are left out of the list.
            val info = name + "" + String.format("", vid) + ", PID=" + String.format("", pid) + ")"
            foundDevices.add(info)
            
            // 检查是否匹配已知钱箱VID/PID
            for ((targetVid, targetPid) in CASH_DRAWER_VID_PID) {
                // Only the VID/PID table is checked here, not the printer-class or name rules of
                // findCashDrawerUsbDevice. A device that method 1 would use can therefore be
                // missing from the diagnosis.
                if (vid == targetVid && (targetPid == 0xFFFF || pid == targetPid)) {
                    detectedVidPid = Pair(vid, pid)
                    if (usbManager.hasPermission(device)) {
                        hasPermission = true
                    }
                    // The map key, which is the USB device name, is stored as the detected path.
                    detectedDevicePath = name
                    break
                }
            }
            if (detectedDevicePath != null) break
        }
        
        // 检查串口设备，USB设备优先
        val serialPath = findSerialDevicePath()
        /**
         * A serial path is always listed when found, but it becomes the detected path only when no
         * USB device matched.
         */
        if (serialPath != null) {
            foundDevices.add("" + serialPath)
        }
        if (detectedDevicePath == null) {
            detectedDevicePath = serialPath
        }
        
        // 生成建议
        if (!usbHostSupported) {
            suggestions.add("此设备不支持USB Host，可能无法使用USB钱箱")
        }
        
        /**
         * An empty USB list adds its hint even when a serial path was found.
         */
        if (deviceList.isEmpty()) {
            suggestions.add("")
        }
        
        if (detectedDevicePath == null) {
            suggestions.add("")
            suggestions.add("  1. 钱箱RJ11线是否连接")
            suggestions.add("  2. 收银机是否识别到钱箱")
        } else {
            suggestions.add("检测到可能的的钱箱设备: $detectedDevicePath")
            // hasPermission stays false when the detected path came from the serial scan, so a
            // serial-only result still gets the USB permission hint.
            if (!hasPermission) {
                suggestions.add("需要授予USB权限才能控制钱箱")
            }
        }
        
        return DiagnosticInfo(
            usbHostSupported = usbHostSupported,
            usbDeviceCount = deviceList.size,
            possibleDrawerDevices = foundDevices,
            detectedDevicePath = detectedDevicePath,
            detectedVidPid = detectedVidPid,
            hasPermission = hasPermission,
            suggestions = suggestions
        )
    }
    
    /**
     * 获取诊断报告字符串
     */
    fun getDiagnosticReport(context: Context): String {
        // The whole report comes from a single diagnose call. The fixed troubleshooting lines at
        // the end are appended whatever the result.
        val diag = diagnose(context)
        val sb = StringBuilder()
        
        sb.appendLine("")
        sb.appendLine("║       钱箱诊断报告 - 中国收银机版           ║")
        sb.appendLine("")
        sb.appendLine()
        
        sb.appendLine("")
        sb.appendLine("  USB Host支持: ${if (diag.usbHostSupported) "" else ""}")
        sb.appendLine("" + diag.usbDeviceCount)
        sb.appendLine()
        
        // The found-devices section is left out entirely when the list is empty.
        if (diag.possibleDrawerDevices.isNotEmpty()) {
            sb.appendLine("【发现的设备】")
            diag.possibleDrawerDevices.forEach { sb.appendLine("" + it) }
            sb.appendLine()
        }
        
        sb.appendLine("")
        sb.appendLine("" + (diag.detectedDevicePath ?: ""))
        // This line appears only when a USB device matched the VID/PID table.
        diag.detectedVidPid?.let { sb.appendLine("" + String.format("", it.first) + ":" + String.format("", it.second)) }
        sb.appendLine("" + (if (diag.hasPermission) "" else ""))
        sb.appendLine()
        
        sb.appendLine("")
        diag.suggestions.forEach { sb.appendLine("" + it) }
        sb.appendLine()
        
        sb.appendLine("【钱箱打不开的可能原因】")
        sb.appendLine("  1. 收银机没有识别到钱箱设备")
        sb.appendLine("")
        sb.appendLine("")
        sb.appendLine("")
        
        return sb.toString()
    }
}
