/*
 * Opens a cash drawer from an Android device by writing bytes to device nodes under /dev: directly
 * through a FileOutputStream, through shell scripts that set up a serial port with stty and write
 * with printf, through a USB printer node, or by toggling a GPIO file. Each public entry point
 * launches on Dispatchers.IO, calls an internal method ending in Sync, and posts the result to a
 * callback on the main thread. openUniversalSync chains printer, serial and GPIO in that order and
 * stops at the first success. The object holds no mutable state; the diagnostic report and the
 * command test reuse the same lookup helpers.
 */
package com.selvolix.weighingscale.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 钱箱控制器
 * 用于通过串口或USB打印机发送命令打开收银机钱箱
 *
 * 使用方法：
 * CashBoxController.openCashBox(context) { success, message -> ... }
 */
object CashBoxController {
    
    private const val TAG = "CashBoxController"
    
    // 钱箱驱动路径
    private val CASH_DRAWER_PATHS = listOf(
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
        "/dev/ttyUSB0",
        "/dev/ttyUSB1",
        "/dev/ttyUSB2",
        "/dev/ttyUSB3",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "/dev/rfcomm0",
        "/dev/rfcomm1"
    )
    
    // 钱箱控制命令（名称 to 命令字节）
    private val DRAWER_COMMANDS = listOf(
        "ESC/POS Pin2 标准" to byteArrayOf(),
        "ESC/POS Pin5 标准" to byteArrayOf(),
        "ESC/POS Pin2 长脉冲" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf()
    )
    
    /**
     * 打开钱箱（异步版本），结果在主线程回调
     */
    fun openCashBox(context: Context, callback: (Boolean, String) -> Unit) {
        // Each call builds a fresh scope on Dispatchers.IO that nothing here keeps or cancels, so
        // the blocking work runs off the main thread. Both the normal result and a caught
        // exception are delivered through withContext(Dispatchers.Main), so the callback always
        // runs on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val (success, error) = openCashBoxSync(context)
                withContext(Dispatchers.Main) {
                    callback(success, error)
                }
            } catch (e: Exception) {
                // A null exception message reaches the callback as the text "null" because of the
                // string template.
                Log.e(TAG, "打开钱箱异常: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback(false, "${e.message}")
                }
            }
        }
    }
    
    /**
     * 打开钱箱（同步版本）
     * 返回 Pair<Boolean, String> 表示成功与错误信息
     */
    internal fun openCashBoxSync(context: Context): Pair<Boolean, String> {
        // Tries the node chosen by findCashDrawerDevice, first with the stty/printf script and
        // then with direct writes. Only after both fail does it walk every other existing entry of
        // CASH_DRAWER_PATHS with the same two methods. The first method that reports success
        // returns true. Success means a script exited 0 or the writes completed, not that the
        // drawer was seen to open. The context argument is not read here.
        Log.i(TAG, "========================================")
        Log.i(TAG, "开始打开钱箱...")
        Log.i(TAG, "========================================")

        // 1. 查找钱箱设备
        val devicePath = findCashDrawerDevice()
        // A null here means no listed path exists, so the fallback loop below could not have found
        // anything either.
        if (devicePath == null) {
            Log.e(TAG, "未找到钱箱设备")
            return Pair(false, "")
        }
        
        Log.i(TAG, "找到钱箱设备: $devicePath")
        
        // 2. 先尝试DTR脉冲方式
        val dtrSuccess = tryDTRPulse(devicePath)
        // tryDTRPulse may already have run up to five scripts, one per baud rate, before returning
        // false.
        if (dtrSuccess) {
            Log.i(TAG, "钱箱打开成功（DTR脉冲方式）")
            return Pair(true, "")
        }
        
        // 3. DTR方式失败后，尝试直接写入方式（ESC/POS命令）
        val directWriteSuccess = tryDirectWrite(devicePath)
        if (directWriteSuccess) {
            Log.i(TAG, "钱箱打开成功（直接写入方式）")
            return Pair(true, "")
        }
        
        // 4. 如果都失败，尝试其他存在的设备
        for (path in CASH_DRAWER_PATHS) {
            // Skips the node already tried. When devicePath came from the /dev scan, no listed
            // path exists, so this loop does nothing. Each existing fallback gets the full
            // baud-rate sweep and then a full direct-write pass. For example, two extra existing
            // nodes cost up to ten script runs plus two write passes.
            if (path != devicePath && File(path).exists()) {
                Log.d(TAG, "尝试备用设备: $path")
                
                if (tryDTRPulse(path)) {
                    Log.i(TAG, "钱箱打开成功（备用设备: " + path + "")
                    return Pair(true, "")
                }
                
                if (tryDirectWrite(path)) {
                    Log.i(TAG, "钱箱打开成功（备用设备: " + path + "")
                    return Pair(true, "")
                }
            }
        }
        
        Log.e(TAG, "钱箱打开失败")
        return Pair(false, "")
    }
    
    /**
     * 查找钱箱设备
     */
    private fun findCashDrawerDevice(): String? {
        // Works in three stages of falling preference. Stage 1 takes the first of the first 16
        // listed paths (/dev/pos_drawer through /dev/ttyUSB0) that exists and is both readable and
        // writable. Stage 2 takes the first listed path that merely exists, across the whole list.
        // Stage 3 scans /dev, and it runs only when no listed path exists. For example, if
        // /dev/ttyPOS0 exists but is not writable and /dev/ttyUSB0 is read-write, stage 1 returns
        // /dev/ttyUSB0. If neither is accessible, stage 2 returns /dev/ttyPOS0, because it comes
        // earlier in the list.
        Log.d(TAG, "开始查找钱箱设备...")
        
        // 1. 首先检查已知路径中可读写的设备
        CASH_DRAWER_PATHS.take(16).forEach { path ->
            val file = File(path)
            if (file.exists() && file.canRead() && file.canWrite()) {
                Log.d(TAG, "发现可读写设备: $path")
                return path
            }
        }
        
        // 2. 检查存在但不一定可读写的设备
        CASH_DRAWER_PATHS.forEach { path ->
            if (File(path).exists()) {
                Log.d(TAG, "发现设备(仅存在): $path")
                return path
            }
        }
        
        // 3. 扫描/dev目录查找可能的钱箱设备
        val devDir = File("/dev")
        if (devDir.exists()) {
            // 查找可能的POS专用设备
            val posDevices = devDir.listFiles()?.filter { 
                // Matching uses the lowercased file name, so upper- and lower-case names both
                // qualify, and directories are excluded. listFiles gives no guaranteed order and
                // this list is not sorted, so with several matches first() depends on the file
                // system listing. A null from listFiles is treated by isNullOrEmpty as no match.
                it.name.lowercase().let { name ->
                    name.contains("pos") || name.contains("drawer") || name.contains("cash") || name.contains("cashbox")
                } && !it.isDirectory
            }
            
            if (!posDevices.isNullOrEmpty()) {
                val device = posDevices.first()
                Log.d(TAG, "发现POS专用设备: ${device.absolutePath}")
                return device.absolutePath
            }
            
            // 查找可能的串口设备（钱箱可能连接在串口上）
            val serialDevices = devDir.listFiles()?.filter {
                // Unlike the POS scan, these candidates are sorted by name, so the loop returns
                // the alphabetically first match on its first iteration. The name checks here are
                // case sensitive.
                it.name.startsWith("") && (it.name.contains("USB") || it.name.contains("") ||
                 it.name.contains("")) && !it.isDirectory
            }?.sortedBy { it.name }
            
            if (!serialDevices.isNullOrEmpty()) {
                for (serial in serialDevices) {
                    Log.d(TAG, "${serial.absolutePath}")
                    return serial.absolutePath
                }
            }
        }
        
        Log.w(TAG, "未找到钱箱设备")
        return null
    }
    
    
    /**
     * 钱箱硬件接口类型
     */
    enum class HardwareInterfaceType {
        /**
         * detectHardwareInterfaceType returns POS_DEDICATED, USB_SERIAL_5V, HARDWARE_SERIAL or
         * UNKNOWN. buildDiagnosticReport maps all six values to a description. testAllCommandsSync
         * sends nothing when it sees USB_SERIAL_5V.
         */
        POS_DEDICATED,      // POS专用钱箱接口
        USB_SERIAL_12V,     // USB转串口 - 12V供电 (可能支持钱箱)
        USB_SERIAL_5V,      // USB转串口 - 5V供电 (无法驱动钱箱)
        HARDWARE_SERIAL,    // 硬件串口 (需要外接接口卡)
        PRINTER_RJ11,       // 打印机RJ11接口
        UNKNOWN             // 未识别
    }
    
    /**
     * 检测可能的硬件接口类型
     * 用于帮助用户选择正确的钱箱解决方案
     */
    private fun detectHardwareInterfaceType(): HardwareInterfaceType {
        // Looks only at the first 16 listed paths, in list order, and returns on the first
        // existing path whose name matches a branch. An existing path that matches no branch is
        // passed over. Only the first branch lowercases the path. For example, /dev/pos_cashbox
        // contains pos_cash and yields POS_DEDICATED, while /dev/pos_money_drawer does not match
        // the first branch.
        Log.d(TAG, "")
        
        for (path in CASH_DRAWER_PATHS.take(16)) {
            if (!File(path).exists()) continue
            
            val name = path.lowercase()
            when {
                name.contains("pos_drawer") || name.contains("pos_cash") || 
                name.contains("cash_drawer") || name.contains("mcb_drawer") -> {
                    Log.i(TAG, "检测到POS专用钱箱接口: $path")
                    Log.i(TAG, "")
                    return HardwareInterfaceType.POS_DEDICATED
                }
                path.contains("") || path.contains("") -> {
                    Log.i(TAG, "检测到USB转串口: $path")
                    Log.i(TAG, "")
                    Log.i(TAG, "→ 需要确认是否有钱箱接口卡支持12V脉冲")
                    // This branch always yields USB_SERIAL_5V, never USB_SERIAL_12V. That value
                    // makes testAllCommandsSync stop before sending and makes the report print its
                    // warning and RJ11 advice.
                    return HardwareInterfaceType.USB_SERIAL_5V  // 默认假设5V
                }
                path.contains("") || path.contains("") -> {
                    Log.i(TAG, "检测到硬件串口: $path")
                    return HardwareInterfaceType.HARDWARE_SERIAL
                }
            }
        }
        
        return HardwareInterfaceType.UNKNOWN
    }
    
    /**
     * DTR脉冲方式
     * 通过脚本配置串口后依次尝试多个波特率发送脉冲命令
     */
    private fun tryDTRPulse(devicePath: String): Boolean {
        // Runs one shell script per baud rate, in the order 9600, 19200, 115200, 57600, 38400, and
        // stops at the first that exits 0. A script that throws or exits non-zero moves on to the
        // next rate. In the worst case five scripts run, each sleeping 0.45 s after its writes.
        // The outer catch turns any other exception into false.
        try {
            Log.d(TAG, "" + devicePath)
            
            val baudRates = listOf(9600, 19200, 115200, 57600, 38400)
            
            for (baudRate in baudRates) {
                Log.d(TAG, "" + baudRate)
                
                // 根据波特率选择对应的脉冲命令
                val pulseCommand = getPulseCommandForBaudRate(baudRate)
                
                // 转义路径中的特殊字符，防止shell注入
                val escapedPath = devicePath.replace("\\", "\\\\").replace("'", "'\\''")
                
                // The script exits 1 if the node is missing. It then sets mode 666 and sets 8 data
                // bits, no parity, one stop bit, clocal and no RTS/CTS at the chosen rate, with
                // errors from both silenced. Next it writes the pulse three times, 0.15 s apart. A
                // failed write exits 1, so exit 0 means all three writes succeeded. The pulse text
                // goes into printf's format, so printf interprets any escapes in it.
                val shell = "#!/bin/sh\n" +
                        "DEVICE='$escapedPath'\n" +
                        "if [ ! -e \"\$DEVICE\" ]; then\n" +
                        "    echo \"设备不存在: \$DEVICE\"\n" +
                        "    exit 1\n" +
                        "fi\n" +
                        "chmod 666 \"\$DEVICE\" 2>/dev/null\n" +
                        "stty -F \"\$DEVICE\" $baudRate cs8 -parenb -cstopb -echo clocal -crtscts 2>/dev/null\n" +
                        "printf '$pulseCommand' > \"\$DEVICE\" || exit 1\n" +
                        "sleep 0.15\n" +
                        "printf '$pulseCommand' > \"\$DEVICE\" || exit 1\n" +
                        "sleep 0.15\n" +
                        "printf '$pulseCommand' > \"\$DEVICE\" || exit 1\n" +
                        "sleep 0.15\n" +
                        "sync\n" +
                        "exit 0\n"
                
                try {
                    val process = Runtime.getRuntime().exec(arrayOf("", "", shell))
                    // waitFor blocks this IO thread until the script ends; no timeout is applied
                    // here.
                    val exitCode = process.waitFor()
                    
                    Log.d(TAG, "" + baudRate + "" + exitCode)
                    
                    if (exitCode == 0) {
                        return true
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "" + baudRate + "" + e.message)
                    // 继续尝试下一个波特率
                }
            }
            
            return false
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
            return false
        }
    }
    
    /**
     * 直接写入方式（ESC/POS命令）
     * 每个命令发送3次
     */
    private fun tryDirectWrite(devicePath: String): Boolean {
        // Sends every entry of DRAWER_COMMANDS three times over one stream, after a chmod attempt
        // and a 9600 baud stty run, which happens after the stream is opened. Each send waits 50
        // ms and then 100 ms, and 200 ms follows each command. The 14 entries therefore take at
        // least 14 × (3 × 150 + 200) = 9100 ms. The finally block closes the stream on every exit
        // path and ignores close errors.
        var fos: FileOutputStream? = null
        try {
            Log.d(TAG, ">>> 直接写入方式: $devicePath")
            
            // 检查设备是否存在
            if (!File(devicePath).exists()) {
                Log.w(TAG, "" + devicePath)
                return false
            }
            
            // 修改权限
            try {
                // A failed chmod only logs. Opening the stream may still work if permissions
                // already allow it; otherwise it throws into the outer catch.
                Runtime.getRuntime().exec("chmod 666 $devicePath").waitFor()
            } catch (e: Exception) {
                Log.w(TAG, "无法修改权限: ${e.message}")
            }
            
            fos = FileOutputStream(devicePath)
            
            // 配置串口参数
            val configCmd = "stty -F '" + devicePath.replace("'", "'\\''") + "' 9600 cs8 -parenb -cstopb -echo clocal"
            Runtime.getRuntime().exec(arrayOf("", "", configCmd)).waitFor()
            
            var success = false
            
            // 遍历所有命令，每个命令发送3次
            for ((name, command) in DRAWER_COMMANDS) {
                // Logs each command as space-separated two-digit hex, for example bytes 0x1B 0x70
                // print as "1B 70".
                Log.d(TAG, "" + name + " -> " + command.joinToString(" ") { "%02X".format(it) })
                
                // success is overwritten by each command rather than accumulated. A failed write
                // sets it to false and abandons that command's remaining sends, while each
                // completed send sets it to true. After the loop it is therefore true only if the
                // last entry's three sends all completed. An earlier failure does not stop the
                // loop over the remaining commands.
                for (i in 0..2) {
                    try {
                        fos.write(command)
                        fos.flush()
                        Thread.sleep(50)
                    } catch (e: Exception) {
                        Log.w(TAG, "" + e.message)
                        success = false
                        break
                    }
                    Thread.sleep(100)
                    success = true
                }
                
                if (success) {
                    Log.d(TAG, "" + name + "")
                }
                
                Thread.sleep(200)  // 两个命令之间延迟200ms
            }
            
            if (success) {
                Log.i(TAG, "命令发送完成")
                return true
            } else {
                Log.e(TAG, "所有命令发送失败")
                return false
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
            return false
        } finally {
            try {
                fos?.close()
            } catch (e: Exception) {
                // 忽略关闭异常
            }
        }
    }
    
    /**
     * 诊断接口：检查收银机硬件和配置，报告在主线程回调
     */
    fun diagnose(context: Context, callback: (String) -> Unit) {
        // Uses the same IO-to-main pattern as openCashBox but has no catch. An exception from
        // buildDiagnosticReport ends the coroutine without calling the callback.
        CoroutineScope(Dispatchers.IO).launch {
            val report = buildDiagnosticReport(context)
            withContext(Dispatchers.Main) {
                callback(report)
            }
        }
    }
    
    /**
     * 生成诊断报告
     */
    internal fun buildDiagnosticReport(context: Context): String {
        // Builds a text report with these parts: the detected interface type, plus a warning block
        // for USB_SERIAL_5V; which of the first 16 listed paths exist, with read/write flags; a
        // sorted /dev scan using the same two name filters as findCashDrawerDevice; and the
        // Android version, SDK level, model and USB host support. Fixed checklist text and next
        // steps follow. It only reads file state and writes to no device.
        val sb = StringBuilder()
        
        sb.appendLine("")
        sb.appendLine("")
        sb.appendLine("")
        sb.appendLine()
        // SimpleDateFormat here uses the device's default locale and time zone.
        sb.appendLine("" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
        sb.appendLine()
        
        // 1. 检测硬件接口类型
        val interfaceType = detectHardwareInterfaceType()
        sb.appendLine("")
        
        // when is used as an expression over the enum, so Kotlin requires a branch for every
        // HardwareInterfaceType value. Adding a value to the enum means adding a branch here.
        val interfaceDesc = when (interfaceType) {
            HardwareInterfaceType.POS_DEDICATED -> ""
            HardwareInterfaceType.USB_SERIAL_12V -> ""
            HardwareInterfaceType.USB_SERIAL_5V -> "USB转串口 ❌ (仅5V，无法驱动钱箱)"
            HardwareInterfaceType.HARDWARE_SERIAL -> ""
            HardwareInterfaceType.PRINTER_RJ11 -> ""
            HardwareInterfaceType.UNKNOWN -> ""
        }
        sb.appendLine("" + interfaceDesc)
        
        if (interfaceType == HardwareInterfaceType.USB_SERIAL_5V) {
            sb.appendLine()
            sb.appendLine("  \u26a0\ufe0f  重要警告:")
            sb.appendLine("")
            sb.appendLine("  请选择以下方案之一：")
            sb.appendLine("  方案1: 购买支持12V的钱箱接口卡")
            sb.appendLine("  方案2: 将钱箱连接到打印机的RJ11接口")
            sb.appendLine("  方案3: 更换为支持钱箱的收银机")
        }
        
        sb.appendLine()
        
        // 2. 列出已知路径中存在的设备
        sb.appendLine("")
        
        var deviceFound = false
        val foundDevices = mutableListOf<String>()
        
        // deviceFound becomes true if any of the first 16 listed paths exists, regardless of
        // access. It decides which next steps are printed at the end.
        CASH_DRAWER_PATHS.take(16).forEach { path ->
            val file = File(path)
            if (file.exists()) {
                deviceFound = true
                // Builds a three-column flag string in which only read and write are checked; the
                // third column is always "-".
                val perms = StringBuilder()
                perms.append(if (file.canRead()) "" else "-")
                perms.append(if (file.canWrite()) "" else "-")
                perms.append("-")
                val permStr = perms.toString()
                
                val icon = when {
                    file.canRead() && file.canWrite() -> ""
                    else -> ""
                }
                
                sb.appendLine("  $icon: $path [$permStr]")
                foundDevices.add(path)
            }
        }
        
        if (!deviceFound) {
            sb.appendLine("")
        }
        
        sb.appendLine()
        
        // 3. 扫描/dev目录
        sb.appendLine("")
        val devDir = File("/dev")
        
        if (devDir.exists()) {
            // 查找POS相关设备
            val posDevices = devDir.listFiles()?.filter { 
                // Uses the same filter as findCashDrawerDevice but sorts the result. The report
                // therefore lists matches alphabetically, while the lookup takes whatever
                // listFiles returns first.
                it.name.lowercase().let { name ->
                    name.contains("pos") || name.contains("drawer") || name.contains("cash") || name.contains("cashbox")
                } && !it.isDirectory
            }?.sortedBy { it.name }
            
            if (!posDevices.isNullOrEmpty()) {
                sb.appendLine("")
                posDevices.forEach { device ->
                    sb.appendLine("    ${if (device.canRead() && device.canWrite()) "" else ""} ${device.name}")
                }
            }
            
            // 查找其他可能的设备（仅供参考）
            val otherDevices = devDir.listFiles()?.filter {
                it.name.startsWith("") && (it.name.contains("USB") || it.name.contains("") || it.name.contains("")) && !it.isDirectory
            }?.sortedBy { it.name }
            
            if (!otherDevices.isNullOrEmpty()) {
                sb.appendLine("")
                otherDevices.forEach { device ->
                    sb.appendLine("    ${if (device.canRead() && device.canWrite()) "" else ""} ${device.name}")
                }
            }
            
            // Printed only when both scans are empty or null. If /dev does not exist, none of this
            // section's scan lines are written.
            if (posDevices.isNullOrEmpty() && otherDevices.isNullOrEmpty()) {
                sb.appendLine("")
            }
        }
        
        sb.appendLine()
        sb.appendLine("")
        sb.appendLine("  Android版本: ${Build.VERSION.RELEASE}")
        sb.appendLine("" + Build.VERSION.SDK_INT)
        sb.appendLine("" + Build.MODEL)
        sb.appendLine("  USB Host支持: ${context.packageManager.hasSystemFeature("android.hardware.usb.host")}")
        sb.appendLine()
        sb.appendLine("")
        sb.appendLine("")
        sb.appendLine("  □ 钱箱电源是否开启？")
        sb.appendLine("  □ 钱箱物理锁是否在\"在线/自动\"位置？")
        sb.appendLine("     (不是\"锁定\"位置！)")
        sb.appendLine("  □ RJ11线是否损坏？")
        sb.appendLine()
        sb.appendLine("【5. 钱箱打不开的可能原因】")
        sb.appendLine("")
        sb.appendLine("")
        sb.appendLine("")
        sb.appendLine("")
        sb.appendLine("  原因4: 收银机没有钱箱接口卡")
        sb.appendLine()
        sb.appendLine("【6. 推荐解决方案】")
        sb.appendLine("")
        sb.appendLine("    - 将钱箱连接到打印机的RJ11接口")
        sb.appendLine("")
        sb.appendLine("")
        sb.appendLine("")
        sb.appendLine("")
        sb.appendLine("")
        sb.appendLine()
        sb.appendLine("【7. 下一步操作】")
        
        // The first set of steps is printed only when the interface is not USB_SERIAL_5V and at
        // least one of the first 16 listed paths exists. For example, UNKNOWN with /dev/ttyUSB0
        // present takes the first branch, while USB_SERIAL_5V always gets the RJ11 advice.
        if (interfaceType != HardwareInterfaceType.USB_SERIAL_5V && deviceFound) {
            sb.appendLine("")
            sb.appendLine("")
            sb.appendLine("  3. 如果仍无法打开，请检查硬件连接")
        } else {
            sb.appendLine("  1. 尝试将钱箱连接到打印机的RJ11接口")
            sb.appendLine("  2. 在设置中选择对应的打印机")
            sb.appendLine("")
        }
        
        return sb.toString()
    }
    
    /**
     * 检查钱箱是否连接
     */
    fun isConnected(): Boolean {
        // Checks only existence, over all listed paths, with no access check and no /dev scan.
        // This can be true for a node that is not writable, and false when findCashDrawerDevice
        // would still find a node by scanning /dev.
        return CASH_DRAWER_PATHS.any { File(it).exists() }
    }
    
    /**
     * 获取当前找到的钱箱设备路径
     */
    fun getDevicePath(): String? {
        // Returns the first existing listed path, which can differ from the node openCashBoxSync
        // uses. For example, if /dev/pos_drawer exists but is not writable and /dev/ttyPOS0 is
        // read-write, this returns /dev/pos_drawer while findCashDrawerDevice returns
        // /dev/ttyPOS0.
        return CASH_DRAWER_PATHS.firstOrNull { File(it).exists() }
    }
    
    /**
     * Outcome of testAllCommandsSync. successfulCommand names the first test case that reported
     * success. testedCommands counts the cases tried, including the successful one; it is 0 when
     * the hardware check or device lookup stopped the run, and the full list size when every case
     * failed.
     */
    data class TestResult(
        val success: Boolean,
        val successfulCommand: String?,
        val message: String,
        val testedCommands: Int,
        val interfaceType: HardwareInterfaceType
    )
    
    /**
     * 通过USB打印机打开钱箱（异步版本），结果在主线程回调
     */
    fun openViaUsbPrinter(context: Context, callback: (Boolean, String) -> Unit) {
        /**
         * Uses the same launch-and-callback pattern as openCashBox; the catch turns any exception
         * into false plus a message on the main thread.
         */
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val (success, error) = openViaUsbPrinterSync(context)
                withContext(Dispatchers.Main) {
                    callback(success, error)
                }
            } catch (e: Exception) {
                Log.e(TAG, "通过USB打印机打开钱箱异常: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback(false, "打印机打开钱箱异常: ${e.message}")
                }
            }
        }
    }
    
    /**
     * 同步版本：通过USB打印机打开钱箱
     */
    internal fun openViaUsbPrinterSync(context: Context): Pair<Boolean, String> {
        // Tries each candidate from findUsbPrinterDevices in order and returns on the first script
        // that exits 0. An empty list returns early with a prompt to connect the printer. Because
        // /dev/bus/usb entries are among the candidates, nodes other than printers can receive the
        // bytes too. The context argument is not read.
        Log.i(TAG, "尝试通过USB打印机打开钱箱...")
        
        try {
            // 1. 查找USB打印机设备
            val printerDevices = findUsbPrinterDevices()
            if (printerDevices.isEmpty()) {
                Log.w(TAG, "未找到USB打印机设备")
                return Pair(false, "未找到USB打印机，请确保打印机已连接")
            }
            
            Log.i(TAG, "找到打印机设备: $printerDevices")
            
            // 2. 依次通过打印机端口发送钱箱打开命令
            for (devicePath in printerDevices) {
                Log.d(TAG, "尝试通过打印机 ${devicePath}")
                
                val success = sendToUsbPrinter(devicePath)
                if (success) {
                    Log.i(TAG, "✅ 通过打印机 $devicePath 成功打开钱箱!")
                    return Pair(true, "钱箱已打开（通过打印机）")
                }
            }
            
            Log.e(TAG, "通过打印机打开钱箱失败")
            return Pair(false, "")
            
        } catch (e: Exception) {
            Log.e(TAG, "通过打印机打开钱箱异常: ${e.message}")
            return Pair(false, "${e.message}")
        }
    }
    
    /**
     * 查找USB打印机设备
     */
    private fun findUsbPrinterDevices(): List<String> {
        // Collects candidates in this order: entries under /dev/usb that pass the name-prefix
        // filter, then every entry two levels under /dev/bus/usb, then whichever of /dev/usb/lp0,
        // /dev/usb/lp1, /dev/lp0 and /dev/lp1 exist and are not already listed. Only that last
        // step checks for duplicates. A directory that listFiles cannot read contributes nothing.
        val devices = mutableListOf<String>()
        
        // Linux 下的USB打印机路径
        val usbPrinterPaths = listOf(
            "/dev/usb/lp0",
            "/dev/usb/lp1",
            "/dev/usb/lp2",
            "/dev/usb/printer0",
            "/dev/usb/printer1",
            "/dev/bus/usb"
        )
        
        // 扫描 /dev/usb 目录
        val usbDir = File("/dev/usb")
        if (usbDir.exists()) {
            usbDir.listFiles()?.filter { it.name.startsWith("") }?.forEach { file ->
                devices.add(file.absolutePath)
            }
        }
        
        // 扫描 /dev/bus/usb 下的设备
        val busDir = File("/dev/bus/usb")
        if (busDir.exists()) {
            // Each bus directory's children are added without any type check, so this step can add
            // many nodes. Whether sendToUsbPrinter's script succeeds on each one is what separates
            // usable targets.
            busDir.listFiles()?.forEach { busFolder ->
                busFolder.listFiles()?.forEach { device ->
                    // 添加所有USB设备，后续通过实际发送来验证
                    devices.add(device.absolutePath)
                }
            }
        }
        
        // 查找其他可能的打印机设备
        val otherPaths = listOf(
            "/dev/usb/lp0",
            "/dev/usb/lp1",
            "/dev/lp0",
            "/dev/lp1"
        )
        otherPaths.forEach { path ->
            if (File(path).exists() && !devices.contains(path)) {
                devices.add(path)
            }
        }
        
        Log.d(TAG, "发现的打印机设备: $devices")
        return devices
    }
    
    /**
     * 通过USB打印机发送钱箱打开命令
     */
    private fun sendToUsbPrinter(devicePath: String): Boolean {
        // The script exits 1 if the node is missing. It then makes two printf writes 0.2 s apart,
        // which differ only in their third byte, followed by sync. Unlike tryDTRPulse it runs no
        // chmod or stty, so the node must already be writable by the process. Exit code 0 shows
        // only that both writes were accepted.
        try {
            Log.d(TAG, "$devicePath 发送钱箱命令...")
            
            val escapedPath = devicePath.replace("\\", "\\\\").replace("'", "'\\''")
            
            // 使用脚本写入，路径已转义
            val script = "#!/bin/sh\n" +
                    "DEVICE='$escapedPath'\n" +
                    "if [ ! -e \"\$DEVICE\" ]; then\n" +
                    "    echo \"设备不存在: \$DEVICE\"\n" +
                    "    exit 1\n" +
                    "fi\n" +
                    // 发送钱箱打开命令: ESC p 0 25 250 (Pin2)
                    "printf '\\x1B\\x70\\x00\\x19\\xFA' > \"\$DEVICE\" || exit 1\n" +
                    "sleep 0.2\n" +
                    // 发送钱箱打开命令: ESC p 1 25 250 (Pin5)
                    "printf '\\x1B\\x70\\x01\\x19\\xFA' > \"\$DEVICE\" || exit 1\n" +
                    "sync\n" +
                    "exit 0\n"
            
            val process = Runtime.getRuntime().exec(arrayOf("", "", script))
            val exitCode = process.waitFor()
            
            return exitCode == 0
            
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
            return false
        }
    }
    
    /**
     * 通用钱箱打开方法（依次尝试多种方式），结果在主线程回调
     */
    fun openCashBoxUniversal(context: Context, callback: (Boolean, String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val (success, error) = openUniversalSync(context)
                withContext(Dispatchers.Main) {
                    callback(success, error)
                }
            } catch (e: Exception) {
                Log.e(TAG, "打开钱箱异常: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback(false, "${e.message}")
                }
            }
        }
    }
    
    /**
     * 通用打开钱箱的同步版本
     */
    internal fun openUniversalSync(context: Context): Pair<Boolean, String> {
        // The order is fixed: USB printer, then the serial search of openCashBoxSync, then GPIO.
        // Each later method runs only if all earlier ones returned false. The worst case therefore
        // runs every printer candidate, the full serial search with its fallbacks and the GPIO
        // attempt. Messages from failed methods are discarded.
        Log.i(TAG, "========================================")
        Log.i(TAG, "通用钱箱打开（自动选择方式）")
        Log.i(TAG, "========================================")
        
        // 方式1: 通过USB打印机
        Log.d(TAG, ">>> 方式1: USB打印机模式")
        val (printerSuccess, printerMsg) = openViaUsbPrinterSync(context)
        if (printerSuccess) {
            return Pair(true, printerMsg)
        }
        
        // 方式2: 通过串口设备
        Log.d(TAG, ">>> 方式2: 串口设备模式")
        val (serialSuccess, serialMsg) = openCashBoxSync(context)
        if (serialSuccess) {
            return Pair(true, serialMsg)
        }
        
        // 方式3: 通过GPIO
        Log.d(TAG, "")
        val gpioResult = tryGpioMode()
        if (gpioResult.first) {
            return gpioResult
        }
        
        Log.e(TAG, "所有方式均失败")
        return Pair(false, "无法打开钱箱，请检查硬件连接")
    }
    
    /**
     * 尝试GPIO模式：向第一个存在的GPIO文件写入1再写入0
     */
    private fun tryGpioMode(): Pair<Boolean, String> {
        // Opens only the first existing path in the list: it writes "1", waits 100 ms, then writes
        // "0". It returns from inside use, which closes the stream before the method returns. An
        // exception on that path is caught and returns false without trying the remaining paths.
        return try {
            val gpioPaths = listOf(
                "",
                "",
                ""
            )
            
            for (gpioPath in gpioPaths) {
                val file = File(gpioPath)
                if (file.exists()) {
                    Log.d(TAG, "" + gpioPath)
                    file.outputStream().use { fos ->
                        fos.write("1".toByteArray())
                        fos.flush()
                        Thread.sleep(100)
                        fos.write("0".toByteArray())
                        fos.flush()
                        return Pair(true, "")
                    }
                }
            }
            
            Pair(false, "")
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
            Pair(false, "")
        }
    }
    
    /**
     * 根据波特率获取对应的脉冲命令
     */
    private fun getPulseCommandForBaudRate(baudRate: Int): String {
        // The when has only an else branch, so every baud rate gets the same pulse text; only the
        // stty speed varies in tryDTRPulse.
        return when (baudRate) {
            else -> ""
        }
    }

    /**
     * 测试所有钱箱命令，找出可用的命令，结果在主线程回调
     */
    fun testAllCommands(context: Context, callback: (TestResult) -> Unit) {
        // Uses the same IO-to-main pattern as diagnose, also without a catch around the sync call.
        CoroutineScope(Dispatchers.IO).launch {
            val result = testAllCommandsSync(context)
            withContext(Dispatchers.Main) {
                callback(result)
            }
        }
    }
    
    /**
     * 同步版本：测试钱箱打开命令
     */
    internal fun testAllCommandsSync(context: Context): TestResult {
        // Stops before sending anything when detection reports USB_SERIAL_5V or no device is
        // found; detection sees only the first 16 listed paths, while the lookup sees them all.
        // Otherwise each case is tried on the one node, first by direct write and then through the
        // stty/printf script. The first case either method accepts ends the run. Because
        // trySendCommand returns true whenever its writes complete, the script runs only if the
        // direct write throws.
        Log.i(TAG, "开始测试所有钱箱命令...")
        
        // 0. 首先检测硬件类型
        val interfaceType = detectHardwareInterfaceType()
        if (interfaceType == HardwareInterfaceType.USB_SERIAL_5V) {
            Log.w(TAG, "检测到USB转串口(5V)，无法驱动钱箱！")
            return TestResult(false, null, 
                "", 
                0, interfaceType)
        }
        
        // 1. 查找可用设备
        val devicePath = findCashDrawerDevice()
        if (devicePath == null) {
            return TestResult(false, null, 
                "", 
                0, interfaceType)
        }
        
        Log.i(TAG, "找到钱箱设备: $devicePath, 开始测试命令...")
        
        // 2. 待测试的命令
        val testCases = listOf(
            "" to byteArrayOf(),
            "" to byteArrayOf(),
            "" to byteArrayOf(),
            "" to byteArrayOf(),
            "" to byteArrayOf(),
            "" to byteArrayOf(),
            "" to byteArrayOf(),
            "" to byteArrayOf(),
            "" to byteArrayOf(),
            "" to byteArrayOf(),
            "" to byteArrayOf(),
        )
        
        // 3. 遍历测试所有命令
        testCases.forEachIndexed { index, (name, command) ->
            Log.d(TAG, "[${index + 1}/${testCases.size}" + name)
            
            // 尝试1：直接发送命令
            if (trySendCommand(devicePath, command)) {
                Log.i(TAG, "" + name)
                // testedCommands is index + 1, so success on the third case reports 3.
                return TestResult(true, name, 
                    "钱箱打开成功！使用的命令: " + name,
                    index + 1, interfaceType)
            }
            
            // 尝试2：通过DTR脉冲脚本发送命令
            if (tryDTRPulseWithCommand(devicePath, command)) {
                Log.i(TAG, "" + name)
                return TestResult(true, "" + name,
                    "钱箱打开成功！使用的命令: DTR脉冲 + " + name,
                    index + 1, interfaceType)
            }
        }
        
        // 4. 全部失败
        return TestResult(false, null,
            "",
            testCases.size, interfaceType)
    }
    
    /**
     * 尝试发送命令（直接写入方式）
     */
    private fun trySendCommand(devicePath: String, command: ByteArray): Boolean {
        // Opens the node, runs a configuration command, writes the command once, waits 200 ms,
        // then writes it three more times with 150 ms after each. That makes four writes over at
        // least 650 ms. It returns true when all writes complete, which says nothing about whether
        // the drawer opened. An exception from opening or writing returns false. The stream is
        // closed before the return and again in finally, where errors are ignored.
        var fos: FileOutputStream? = null
        try {
            if (!File(devicePath).exists()) return false
            
            // 修改权限
            try {
                Runtime.getRuntime().exec("chmod 666 $devicePath").waitFor()
            } catch (e: Exception) { }
            
            fos = FileOutputStream(devicePath)
            
            // 配置串口
            Runtime.getRuntime().exec(arrayOf("", "", "" + devicePath + "")).waitFor()
            
            // 首次发送
            fos.write(command)
            fos.flush()
            
            // 等待后再重复发送3次
            Thread.sleep(200)
            for (i in 1..3) {
                fos.write(command)
                fos.flush()
                Thread.sleep(150)
            }
            
            fos.close()
            return true  // 发送成功（无法确认钱箱是否打开）
        } catch (e: Exception) {
            Log.w(TAG, "发送命令失败: ${e.message}")
            return false
        } finally {
            try {
                fos?.close()
            } catch (e: Exception) { }
        }
    }
    
    /**
     * 尝试DTR脉冲方式发送命令
     */
    private fun tryDTRPulseWithCommand(devicePath: String, command: ByteArray): Boolean {
        // 转义路径中的特殊字符，防止shell注入
        val escapedPath = devicePath.replace("\\", "\\\\").replace("'", "'\\''")
        // Turns each byte into a \xNN escape for printf; for example, bytes 0x1B 0x70 0x00 become
        // \x1B\x70\x00. %02X prints a negative Kotlin Byte as its unsigned value, so 0xFA.toByte()
        // gives FA.
        val commandHex = command.joinToString("") { "\\x%02X".format(it) }
        
        // Similar to tryDTRPulse's script, but fixed at 9600 baud, with no existence check and no
        // sync. It waits 0.1 s between writes and not after the last one. Exit 0 means all three
        // writes succeeded.
        val shell = "#!/bin/sh\n" +
                "DEVICE='$escapedPath'\n" +
                "chmod 666 \"\$DEVICE\" 2>/dev/null\n" +
                "stty -F \"\$DEVICE\" 9600 cs8 -parenb -cstopb -echo clocal -crtscts 2>/dev/null\n" +
                "printf '$commandHex' > \"\$DEVICE\" || exit 1\n" +
                "sleep 0.1\n" +
                "printf '$commandHex' > \"\$DEVICE\" || exit 1\n" +
                "sleep 0.1\n" +
                "printf '$commandHex' > \"\$DEVICE\" || exit 1\n" +
                "exit 0\n"
        
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("", "", shell))
            process.waitFor() == 0
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
            false
        }
    }
}
