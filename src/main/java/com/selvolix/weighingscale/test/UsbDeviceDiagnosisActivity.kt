/*
 * Runs a USB diagnosis for one printer, identified by vendor and product ID, and writes every
 * finding as a line in a scrolling on-screen log. Launch and the start button run the same step
 * sequence on an IO coroutine: system info, the USB host feature, the attached device list, the
 * target's interface and endpoint descriptors, Linux device nodes and command output, then an
 * attempt to open the device and write to its OUT endpoints. A second button runs a separate
 * manual test that sends a list of commands to every OUT endpoint. Every step shares the log
 * method, which hops to the main thread so background coroutines never touch the TextView
 * themselves. Each step looks the device up again from UsbManager instead of receiving it from the
 * step before.
 */
package com.selvolix.weighingscale.test

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.selvolix.weighingscale.R
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * USB设备完整诊断工具
 */
class UsbDeviceDiagnosisActivity : Activity() {

    /**
     * Set in initViews; log must not run before that, or the posted append would hit an
     * uninitialized property.
     */
    private lateinit var tvLog: TextView
    private lateinit var scrollView: ScrollView

    private val TAG = ""
    /**
     * Bound to the main looper so log can be called from the IO coroutines.
     */
    private val mainHandler = Handler(Looper.getMainLooper())


    /**
     * Both IDs are compared, ignoring case, with the formatted vendor and product IDs in four
     * separate lookups, so changing them changes every search at once.
     */
    private val TARGET_VID = ""
    private val TARGET_PID = "2023"

    /**
     * The order matters: the layout and views must exist before the first log call, and the
     * diagnosis then starts with no user action.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usb_device_diagnosis)
        initViews()
        log("")

        // 自动执行完整诊断
        startFullDiagnosis()
    }

    /**
     * Clearing the log runs on the main thread, so messages already posted by a running diagnosis
     * still append after the clear.
     */
    private fun initViews() {
        tvLog = findViewById(R.id.tvLog)
        scrollView = findViewById(R.id.scrollView)

        findViewById<Button>(R.id.btnStartDiagnosis).setOnClickListener {
            startFullDiagnosis()
        }

        findViewById<Button>(R.id.btnTestPrinter).setOnClickListener {
            testPrinterCommunication()
        }

        findViewById<Button>(R.id.btnClearLog).setOnClickListener {
            tvLog.text = ""
        }
    }

    private fun log(msg: String) {
        // Posting keeps every TextView change on the main thread, whatever thread called log.
        mainHandler.post {
            tvLog.append("$msg\n")
            // The scroll is posted again so it runs after the appended text has been laid out,
            // which lets it reach the new bottom.
            scrollView.post {
                scrollView.fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    private fun startFullDiagnosis() {
        // Each call starts a new coroutine on the IO dispatcher, so a button press during a
        // running diagnosis produces a second run whose lines interleave with the first.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                logSystemInfo()
                // The 200 ms pauses only space the sections in time; the steps share no state and
                // each one queries UsbManager on its own.
                delay(200)

                logUsbHostSupport()
                delay(200)

                listAllUsbDevices()
                delay(200)

                scanTargetPrinter()
                delay(200)

                checkLinuxUsbInfo()
                delay(200)

                tryOpenDevice()

                log("")
                log("")
                log("请将以上信息发送给开发人员进行分析")
                log("========================================")

            } catch (e: Exception) {
                log("${e.message}")
                e.printStackTrace()
            }
        }
    }

    private fun logSystemInfo() {
        log("")
        log("${Build.MODEL}")
        log("Android版本: ${Build.VERSION.RELEASE}")
        log("${Build.VERSION.SDK_INT}")
        log("${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
    }

    private fun logUsbHostSupport() {
        log("\n=== [2] USB Host支持检查 ===")
        // The result is only reported, so the later steps run whether or not the feature is
        // present.
        val hasUsbHost = packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
        log("USB Host支持: ${if (hasUsbHost) "" else ""}")
        
        if (!hasUsbHost) {
            log("")
            log("   可能无法使用USB打印机")
        }
    }

    private fun listAllUsbDevices() {
        log("\n=== [3] USB设备列表 ===")
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList

        // With no devices the method logs hints and returns, but the following steps still run and
        // report their own "not found" lines.
        if (deviceList.isEmpty()) {
            log("未检测到USB设备")
            log("")
            log("")
            log("  2. USB设备是否通电")
            log("")
            return
        }

        log("${deviceList.size}")
        
        // Each map entry is destructured into its device name and device, and index + 1 numbers
        // the lines from 1.
        deviceList.entries.forEachIndexed { index, (name, device) ->
            val vid = String.format("", device.vendorId)
            val pid = String.format("", device.productId)
            val productName = device.productName ?: ""
            val manufacturer = device.manufacturerName ?: ""
            // Only checks the existing grant; this step never requests permission.
            val hasPermission = usbManager.hasPermission(device)
            // Both formatted IDs must match, using the same formatting as the later searches, so
            // this marker agrees with what scanTargetPrinter and tryOpenDevice find.
            val isTarget = vid.equals(TARGET_VID, ignoreCase = true) && 
                          pid.equals(TARGET_PID, ignoreCase = true)
            
            log("${index + 1}${if (isTarget) "" else ""}")
            log("$name")
            log("$productName")
            log("${manufacturer}")
            log("$vid$vid)")
            log("  PID: $pid$pid)")
            log("${device.interfaceCount}")
            log("${if (hasPermission) "" else ""}")
            log("")
        }
    }

    private fun scanTargetPrinter() {
        log("")
        log("$TARGET_VID, PID=$TARGET_PID")
        log("")

        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList

        // find returns the first match in map iteration order; if two attached devices match, only
        // that one is described.
        val targetDevice = deviceList.values.find { device ->
            val vid = String.format("", device.vendorId)
            val pid = String.format("", device.productId)
            vid.equals(TARGET_VID, ignoreCase = true) && 
            pid.equals(TARGET_PID, ignoreCase = true)
        }

        if (targetDevice == null) {
            log("$TARGET_VID:$TARGET_PID)")
            log("")
            return
        }

        log("✅ 找到目标打印机!")
        log("${targetDevice.deviceName}")
        log("${targetDevice.productName}")
        log("")
        log("")
        
        // For every interface, logs its class, subclass, protocol and endpoint count, then each
        // endpoint's address, transfer type, direction and max packet size.
        for (i in 0 until targetDevice.interfaceCount) {
            val iface = targetDevice.getInterface(i)
            val ifaceClassName = getInterfaceClassString(iface.interfaceClass)
            
            log("$i:")
            log("$ifaceClassName (${iface.interfaceClass})")
            log("${iface.interfaceSubclass}${String.format("", iface.interfaceSubclass)})")
            log("${iface.interfaceProtocol}")
            log("${iface.endpointCount}")
            
            // 显示所有端点
            for (j in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(j)
                val direction = if (ep.direction == UsbConstants.USB_DIR_OUT) 
                    "OUT → 主机→设备" 
                else 
                    "IN  ← 设备→主机"
                
                val typeStr = when (ep.type) {
                    UsbConstants.USB_ENDPOINT_XFER_CONTROL -> ""
                    UsbConstants.USB_ENDPOINT_XFER_ISOC -> ""
                    UsbConstants.USB_ENDPOINT_XFER_BULK -> ""
                    UsbConstants.USB_ENDPOINT_XFER_INT -> ""
                    else -> ""
                }
                
                val epAddressBit = if (ep.direction == UsbConstants.USB_DIR_IN) 0x80 else 0x00
                val epAddr = "${String.format("", ep.address)}"

                log("$j:")
                log("$epAddr")
                log(typeStr)
                log(direction)
                log("${ep.maxPacketSize}")
                
                // Only an endpoint that is both bulk and OUT gets the recommendation mark.
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && 
                    ep.direction == UsbConstants.USB_DIR_OUT) {
                    log("    ⭐ 推荐用于打印输出!")
                }
            }
        }
    }

    /**
     * Maps a USB class code to a label; any code not listed falls to the else branch, which
     * includes the raw number.
     */
    private fun getInterfaceClassString(classCode: Int): String {
        return when (classCode) {
            UsbConstants.USB_CLASS_PER_INTERFACE -> ""
            UsbConstants.USB_CLASS_AUDIO -> ""
            UsbConstants.USB_CLASS_COMM -> ""
            UsbConstants.USB_CLASS_HID -> ""
            UsbConstants.USB_CLASS_PHYSICA -> ""
            UsbConstants.USB_CLASS_STILL_IMAGE -> ""
            UsbConstants.USB_CLASS_PRINTER -> ""
            UsbConstants.USB_CLASS_MASS_STORAGE -> ""
            UsbConstants.USB_CLASS_HUB -> ""
            UsbConstants.USB_CLASS_CDC_DATA -> ""
            UsbConstants.USB_CLASS_CONTENT_SEC -> ""
            220 -> ""
            UsbConstants.USB_CLASS_WIRELESS_CONTROLLER -> "无线(Wireless)"
            UsbConstants.USB_CLASS_MISC -> ""
            UsbConstants.USB_CLASS_VENDOR_SPEC -> ""
            else -> "$classCode)"
        }
    }

    /**
     * The permission labels reflect what this app's process can read or write; a directory that
     * cannot be listed returns null and is skipped silently by the safe calls.
     */
    private fun checkLinuxUsbInfo() {
        log("\n=== [5] Linux USB信息 ===")
        
        // 检查 /dev/bus/usb 目录
        log("\n/dev/bus/usb 目录:")
        val busDir = File("/dev/bus/usb")
        if (busDir.exists()) {
            busDir.listFiles()?.forEach { busFile ->
                log("${busFile.name}")
                busFile.listFiles()?.forEach { deviceFile ->
                    val perms = when {
                        deviceFile.canRead() && deviceFile.canWrite() -> ""
                        deviceFile.canRead() -> ""
                        else -> ""
                    }
                    log("${deviceFile.name} [${perms}]")
                }
            }
        } else {
            log("  /dev/bus/usb 不存在")
        }
        
        log("")
        // An empty result, whether from no output or from a failed command, logs the fallback line
        // instead of filtering.
        val lsusbOutput = runCommand("")
        if (lsusbOutput.isNotEmpty()) {
            lsusbOutput.lines().forEach { line ->
                if (line.contains(TARGET_VID, ignoreCase = true) || 
                    line.contains("Printer", ignoreCase = true) ||
                    line.contains("", ignoreCase = true)) {
                    log("  $line")
                }
            }
        } else {
            log("")
        }
        
        // 检查 dmesg 中的USB日志
        log("\n最近的USB内核日志 (dmesg):")
        val dmesgOutput = runCommand("dmesg 2>/dev/null | grep -i 'usb' | tail -20")
        if (dmesgOutput.isNotEmpty()) {
            dmesgOutput.lines().take(10).forEach { line ->
                log("  $line")
            }
        }
    }

    /**
     * Finds the target, makes sure permission is granted, opens it, claims each non-hub interface,
     * writes three buffers to each OUT endpoint, then releases the interface and closes the
     * connection.
     */
    private fun tryOpenDevice() {
        log("\n=== [6] 尝试打开设备 ===")
        
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList
        
        val targetDevice = deviceList.values.find { device ->
            val vid = String.format("", device.vendorId)
            val pid = String.format("", device.productId)
            vid.equals(TARGET_VID, ignoreCase = true) && 
            pid.equals(TARGET_PID, ignoreCase = true)
        }
        
        if (targetDevice == null) {
            log("未找到目标设备")
            return
        }
        
        // 检查权限
        if (!usbManager.hasPermission(targetDevice)) {
            log("")
            log("请在弹出的对话框中授权USB设备访问")
            
            // 使用工具类请求权限
            val granted = try {
                // runBlocking holds this IO thread until the permission call returns, and any
                // Throwable, including cancellation, counts as a denial.
                kotlinx.coroutines.runBlocking {
                    UsbCommunicationUtils.requestPermissionWithWait(this@UsbDeviceDiagnosisActivity, targetDevice)
                }
            } catch (e: Throwable) {
                false
            }
            
            if (!granted) {
                log("")
                log("请在系统设置中授权USB设备")
                return
            }
            log("✅ 权限已授权")
        } else {
            log("✅ 设备已有权限")
        }
        
        // 尝试打开设备
        log("\n尝试打开USB设备...")
        // openDevice returns null when the device cannot be opened; the hints are logged and
        // nothing is claimed.
        val connection = usbManager.openDevice(targetDevice)
        
        if (connection == null) {
            log("❌ 无法打开USB设备")
            log("")
            log("")
            log("  2. 设备被其他应用占用")
            log("")
            return
        }
        
        log("✅ USB设备打开成功!")
        log("")
        
        // 测试每个接口
        for (i in 0 until targetDevice.interfaceCount) {
            val iface = targetDevice.getInterface(i)
            
            // 跳过Hub接口
            if (iface.interfaceClass == UsbConstants.USB_CLASS_HUB) {
                log("$i")
                continue
            }
            
            log("$i${getInterfaceClassString(iface.interfaceClass)}):")
            
            // With force set to true, claimInterface detaches a kernel driver bound to the
            // interface; on failure the interface is skipped, and since nothing was claimed there
            // is nothing to release.
            if (!connection.claimInterface(iface, true)) {
                log("")
                continue
            }
            
            log("")
            
            // 测试所有OUT端点
            for (j in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(j)
                
                // Every OUT endpoint is written to whatever its transfer type, not only the bulk
                // ones that scanTargetPrinter marks.
                if (ep.direction == UsbConstants.USB_DIR_OUT) {
                    val typeStr = when (ep.type) {
                        UsbConstants.USB_ENDPOINT_XFER_CONTROL -> ""
                        UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
                        UsbConstants.USB_ENDPOINT_XFER_INT -> "INT"
                        UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISO"
                        else -> "OTHER"
                    }
                    
                    log("$j ($typeStr OUT)...")
                    
                    // bulkTransfer returns the number of bytes sent or a negative value on
                    // failure; with a 3000 ms timeout per call, one endpoint that never responds
                    // can hold this step for about 9 s.
                    val firstResult = connection.bulkTransfer(ep, byteArrayOf(), 2, 3000)
                    log("$firstResult")
                    
                    val testData = "".toByteArray()
                    val secondResult = connection.bulkTransfer(ep, testData, testData.size, 3000)
                    log("$secondResult")

                    val thirdResult = connection.bulkTransfer(ep, byteArrayOf(), 5, 3000)
                    log("$thirdResult")

                    // 任一传输成功即标记
                    if (firstResult >= 0 || secondResult >= 0 || thirdResult >= 0) {
                        log("  ⭐ 端点通信成功!")
                    }
                }
            }
            
            // Releasing each interface before the next is claimed keeps exactly one interface
            // claimed at a time.
            connection.releaseInterface(iface)
        }
        
        // Closing happens only after every interface has been released.
        connection.close()
        log("\n设备测试完成!")
    }

    /**
     * Unlike tryOpenDevice, this test never requests permission: without a grant it logs a line
     * and stops.
     */
    private fun testPrinterCommunication() {
        CoroutineScope(Dispatchers.IO).launch {
            log("\n=== 手动测试打印机通信 ===")
            
            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceList = usbManager.deviceList
            
            val device = deviceList.values.find { d ->
                val vid = String.format("", d.vendorId)
                val pid = String.format("", d.productId)
                vid.equals(TARGET_VID, ignoreCase = true) && 
                pid.equals(TARGET_PID, ignoreCase = true)
            }
            
            if (device == null) {
                log("未找到目标打印机")
                return@launch
            }
            
            // 测试命令集
            val testCmds = listOf(
                "" to byteArrayOf(),
                "" to byteArrayOf(),
                "" to byteArrayOf(),
                "" to byteArrayOf(),
                "" to byteArrayOf(),
                "" to byteArrayOf(),
                "" to byteArrayOf()
            )
            
            // Checked after the device is found but before openDevice, so a missing grant never
            // opens a connection.
            if (!usbManager.hasPermission(device)) {
                log("")
                return@launch
            }
            
            val connection = usbManager.openDevice(device)
            if (connection == null) {
                log("无法打开设备")
                return@launch
            }
            
            // 遍历所有接口和端点
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                // Hubs and interfaces that cannot be claimed are skipped without any log line.
                if (iface.interfaceClass == UsbConstants.USB_CLASS_HUB) continue
                
                if (!connection.claimInterface(iface, true)) continue
                
                for (j in 0 until iface.endpointCount) {
                    val ep = iface.getEndpoint(j)
                    if (ep.direction != UsbConstants.USB_DIR_OUT) continue
                    
                    log("$i$j:")
                    
                    // 先发送初始化
                    connection.bulkTransfer(ep, byteArrayOf(0x1B, 0x40), 2, 1000)
                    // The result of the initialization write is not checked; the 300 ms wait
                    // always follows it before the command list.
                    delay(300)
                    
                    // 测试所有命令
                    for ((desc, cmd) in testCmds) {
                        // Each byte is formatted separately and joined with spaces, so the log
                        // shows what was sent next to the result.
                        val hexStr = cmd.joinToString(" ") { String.format("", it) }
                        
                        // Each command gets its own 2000 ms timeout; a negative logged result
                        // means that transfer failed.
                        val result = connection.bulkTransfer(ep, cmd, cmd.size, 2000)
                        log("  $desc: $result$hexStr)")
                        // With the seven commands, each OUT endpoint takes at least 300 + 7 × 500
                        // = 3800 ms, plus transfer time.
                        delay(500)
                    }
                }
                
                // The interface is released once all its OUT endpoints have been tested, and the
                // connection is closed after the last interface.
                connection.releaseInterface(iface)
            }
            
            connection.close()
            log("\n测试完成! 请观察钱箱是否打开")
        }
    }

    /**
     * Reads the process's whole standard output, then waits for it to exit; standard error is not
     * read, and any exception returns an empty string, which callers treat as no output.
     */
    private fun runCommand(cmd: String): String {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("", "", cmd))
            val output = BufferedReader(InputStreamReader(process.inputStream)).readText()
            process.waitFor()
            output
        } catch (e: Exception) {
            ""
        }
    }

}
