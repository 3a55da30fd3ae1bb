/*
 * Diagnostic screen that lists attached USB devices and system details, then helps find which
 * drawer command makes a USB printer open its cash drawer. A drawer test runs as a chain:
 * stepTestDrawer keeps printer-class devices and asks the user to pick one, testPrinterForDrawer
 * gets permission, opens the device and claims a bulk OUT endpoint, and launchStepTestDialog
 * either sends one chosen command or starts showNextCommandDialog, which sends each command in
 * turn and asks after each whether the drawer opened. The open UsbDeviceConnection is passed along
 * this chain and closed by whichever dialog button ends it. All log output goes through appendLog,
 * which posts to the main looper, and the on-screen log can be copied to the clipboard or written
 * to Downloads.
 */
package com.selvolix.weighingscale.test

import android.app.Activity
import android.app.AlertDialog
import android.hardware.usb.UsbManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.selvolix.weighingscale.R
import com.selvolix.weighingscale.service.DrawerCommands
import java.io.File
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * USB通信抓取工具
 *
 * 列出USB设备，并向打印机逐个发送钱箱命令以确定可用的命令
 */
class UsbSnifferActivity : Activity() {

    private val TAG = "UsbSniffer"

    // UI
    private lateinit var systemInfoText: TextView
    private lateinit var usbLogText: TextView
    private lateinit var scrollUsbLog: ScrollView
    private lateinit var captureSwitch: Switch
    private lateinit var captureButton: Button
    private lateinit var exportButton: Button
    private lateinit var copyButton: Button
    private lateinit var clearButton: Button
    private lateinit var testDrawerButton: Button
    private lateinit var refreshButton: Button

    // 服务
    private lateinit var usbManager: UsbManager

    // 协程
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Main-looper handler used by appendLog and restoreButton so their view updates run on the UI
     * thread, in the order they were queued, whichever thread calls them.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 状态
    private var isCapturing = false

    // 日志
    private val logBuffer = StringBuilder()
    private val dateFormat = SimpleDateFormat("", Locale.getDefault())

    // 步骤测试状态
    private var stepTestCommands = listOf<Pair<String, ByteArray>>()
    private var stepTestIndex = 0
    private var stepTestDeviceName = ""
    private var stepTestConnection: android.hardware.usb.UsbDeviceConnection? = null
    private var stepTestEndpoint: android.hardware.usb.UsbEndpoint? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usb_sniffer)

        // initViews must run first because captureSystemInfo writes systemInfoText directly, and
        // initServices must come before captureUsbDevices, which reads the lateinit usbManager.
        initViews()
        initServices()
        captureSystemInfo()
        captureUsbDevices()

        appendLog("========================================")
        appendLog("USB通信抓取工具已启动")
        appendLog("========================================")
        appendLog("")
        appendLog("")
        appendLog("1. 点击「抓取USB设备」查看所有USB设备")
        appendLog("2. 开启「开始捕获」开关后，测试钱箱")
        appendLog("3. 所有发送的命令将被记录在下方日志")
        appendLog("4. 点击「导出日志」保存捕获结果")
        appendLog("")
    }

    /**
     * Binds the layout views and wires every button; the capture switch only flips isCapturing and
     * logs the change, and that flag is read only by the timestamped logging in
     * testDrawerCommandsOnEndpoint and testControlTransfers.
     */
    private fun initViews() {
        systemInfoText = findViewById(R.id.systemInfoText)
        usbLogText = findViewById(R.id.usbLogText)
        scrollUsbLog = findViewById(R.id.scrollUsbLog)
        captureSwitch = findViewById(R.id.captureSwitch)
        captureButton = findViewById(R.id.captureButton)
        exportButton = findViewById(R.id.exportButton)
        copyButton = findViewById(R.id.copyButton)
        clearButton = findViewById(R.id.clearButton)
        testDrawerButton = findViewById(R.id.testDrawerButton)
        refreshButton = findViewById(R.id.refreshButton)

        captureSwitch.setOnCheckedChangeListener { _, isChecked ->
            isCapturing = isChecked
            if (isChecked) {
                appendLog("✅ 捕获已开启 - 监听USB通信中...")
            } else {
                appendLog("⏸️ 捕获已关闭")
            }
        }

        captureButton.setOnClickListener {
            captureUsbDevices()
        }

        exportButton.setOnClickListener {
            exportLog()
        }

        copyButton.setOnClickListener {
            copyLogToClipboard()
        }

        clearButton.setOnClickListener {
            clearLog()
        }

        testDrawerButton.setOnClickListener {
            testDrawerAndCapture()
        }

        refreshButton.setOnClickListener {
            refreshSystemInfo()
        }
    }

    /**
     * Fetches the platform UsbManager; every device scan, permission check and openDevice call in
     * this class goes through it.
     */
    private fun initServices() {
        usbManager = getSystemService(USB_SERVICE) as UsbManager
        appendLog("USB服务已初始化")
    }

    /**
     * Builds the system-info panel from Build fields and the JVM os.version property, replacing
     * the panel text on each call rather than appending to it.
     */
    private fun captureSystemInfo() {
        val sb = StringBuilder()
        sb.append("")
        sb.append("Android版本: ${Build.VERSION.RELEASE}\n")
        sb.append("${Build.VERSION.SDK_INT}\n")
        sb.append("${Build.MODEL}\n")
        sb.append("${Build.MANUFACTURER}\n")
        sb.append("${Build.DEVICE}\n")
        sb.append("${Build.PRODUCT}\n")
        sb.append("${System.getProperty("os.version")}\n")
        sb.append("")
        // Each of these three lines only tests whether the path exists on disk; nothing is read
        // from it.
        sb.append("/dev/bus/usb: ${if (File("/dev/bus/usb").exists()) "" else ""}\n")
        sb.append("/sys/bus/usb: ${if (File("/sys/bus/usb").exists()) "" else ""}\n")
        sb.append("/dev/usb: ${if (!File("/dev/usb").exists()) "" else ""}\n")
        sb.append("")
        systemInfoText.text = sb.toString()
    }

    /**
     * Appends one block per attached device to the log: name, manufacturer, vendor and product
     * IDs, device path, interface count, then the class, subclass and protocol of each interface.
     */
    private fun captureUsbDevices() {
        appendLog("")
        appendLog("")

        try {
            // deviceList is a map keyed by device path; with no devices the empty branch is taken
            // and only the closing separator follows.
            val devices = usbManager.deviceList
            if (devices.isEmpty()) {
                appendLog("")
            } else {
                appendLog("${devices.size}")
                appendLog("")

                // Devices are numbered from 1 in map iteration order, so with two devices the
                // second prints as 2; the map key is ignored because deviceName carries the same
                // path.
                devices.entries.toList().forEachIndexed { index, (_, device) ->
                    appendLog("${index + 1}")
                    appendLog("${device.productName ?: ""}")
                    appendLog("${device.manufacturerName ?: ""}")
                    appendLog("${"".format(device.vendorId)}")
                    appendLog("  PID: 0x${"".format(device.productId)}")
                    appendLog("${device.deviceName}")
                    appendLog("${device.interfaceCount}")

                    // 接口类型
                    for (i in 0 until device.interfaceCount) {
                        val intf = device.getInterface(i)
                        appendLog("$i: class=${intf.interfaceClass}, subclass=${intf.interfaceSubclass}, protocol=${intf.interfaceProtocol}")
                    }
                    appendLog("")
                }
            }
        } catch (e: Exception) {
            // Any exception from the scan is logged and swallowed, so the separator below is still
            // appended.
            appendLog("扫描USB设备出错: ${e.message}")
            Log.e(TAG, "captureUsbDevices: ${e.message}", e)
        }

        appendLog("=================================")
    }

    /**
     * Rebuilds the info panel and appends a fresh device scan below the existing log; earlier log
     * lines stay.
     */
    private fun refreshSystemInfo() {
        captureSystemInfo()
        captureUsbDevices()
        appendLog("系统信息已刷新")
    }

    /**
     * 测试钱箱命令抓取
     * 发送钱箱命令并尝试捕获USB通信
     */
    private fun testDrawerAndCapture() {
        appendLog("")
        appendLog("========== 发送钱箱命令测试 ==========")
        appendLog("")
        appendLog("💡 提示：钱箱通过RJ11连接到打印机")
        appendLog("   请确认钱箱连接在哪台打印机上")
        appendLog("")

        // The test button is disabled while a test starts and re-enabled through restoreButton.
        testDrawerButton.isEnabled = false
        testDrawerButton.text = ""

        // stepTestDrawer returns as soon as its printer picker is shown, so restoreButton below
        // runs at that point rather than after the user finishes testing; later dialog buttons
        // call restoreButton again.
        scope.launch {
            try {
                // 步骤1：查找打印机USB设备
                stepTestDrawer()
            } catch (e: Exception) {
                Log.e(TAG, "testDrawerAndCapture: ${e.message}", e)
                appendLog("${e.message}")
            }

            restoreButton()
        }
    }

    /**
     * 钱箱命令逐步测试
     * 每次选择一个USB打印机设备，然后逐步发送命令并确认钱箱状态
     */
    private suspend fun stepTestDrawer() {
        // 1. 查找所有打印机设备（interfaceClass == 7）
        val devices = usbManager.deviceList
        // Keeps devices with at least one interface of USB class 7, the standard printer class; an
        // interface that throws while being read counts as non-printer instead of aborting the
        // filter. The result is still a map, in the same order as the source.
        val printers = devices.filter { (_, device) ->
            (0 until device.interfaceCount).any { i ->
                try {
                    device.getInterface(i).interfaceClass == 7
                } catch (e: Exception) {
                    false
                }
            }
        }

        // With no printer-class device nothing further is shown, and the caller restores the
        // button.
        if (printers.isEmpty()) {
            appendLog("")
            appendLog("")
            return
        }

        appendLog("${printers.size}")
        // Lists each candidate with its product name and vendor ID before the picker opens.
        printers.forEach { (_, device) ->
            appendLog("  - ${device.productName ?: ""}${"".format(device.vendorId)})")
        }
        appendLog("")

        // 2. 让用户选择要测试的打印机
        val printerNames = printers.map { (_, device) ->
            "${device.productName ?: ""}${"".format(device.vendorId)}) - " +
            when {
                // The label suffix depends on a case-insensitive match against the product name; a
                // null product name falls through to the else branch.
                device.productName?.contains("XPrinter", true) == true -> ""
                device.productName?.contains("80", true) == true -> ""
                else -> ""
            }
        }

        // printers.toList()[which] in the item callback works because printerNames was built by
        // iterating the same map, so position which refers to the same device in both.
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage("""
                请选择钱箱连接在哪台打印机上：
                
                💡 提示：
                • USB Printer P (XPrinter) - 小票打印机
                • Printer-80 - 可能是标签打印机
                """.trimIndent())
            .setItems(printerNames.toTypedArray()) { _, which ->
                val (deviceName, device) = printers.toList()[which]
                // The test runs in a new coroutine because the item callback is not a suspend
                // context and testPrinterForDrawer waits with delay.
                scope.launch {
                    // 直接进入测试逻辑
                    testPrinterForDrawer(deviceName, device)
                }
            }
            .setNegativeButton("", null)
            .show()
    }

    /**
     * 测试指定打印机连接的钱箱
     */
    internal suspend fun testPrinterForDrawer(
        deviceName: String,
        device: android.hardware.usb.UsbDevice
    ) {
        // Header block naming the device under test by product name, falling back to the map key,
        // followed by its vendor and product IDs.
        appendLog("========================================")
        appendLog("${device.productName ?: deviceName}")
        appendLog("${"".format(device.vendorId)}, PID: 0x${"".format(device.productId)}")
        appendLog("========================================")

        // 请求权限
        if (!usbManager.hasPermission(device)) {
            appendLog("")
            // No PendingIntent is passed, so the code does not wait for a result; it pauses a
            // fixed 1500 ms and then checks permission again.
            usbManager.requestPermission(device, null)
            delay(1500)
        }

        // If the user has not granted access within that window, the test stops here and the
        // device is never opened.
        if (!usbManager.hasPermission(device)) {
            appendLog("")
            return
        }

        // 打开设备
        val connection = usbManager.openDevice(device)
        // openDevice returns null when the device cannot be opened; nothing needs closing in that
        // case.
        if (connection == null) {
            appendLog("❌ 无法打开设备")
            return
        }

        // 查找BULK OUT端点
        var endpoint: android.hardware.usb.UsbEndpoint? = null
        // Scans for the first printer-class interface that has a bulk OUT endpoint, the
        // host-to-device data path of the printer.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == 7) {
                for (j in 0 until iface.endpointCount) {
                    val ep = iface.getEndpoint(j)
                    if (ep.type == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        ep.direction == android.hardware.usb.UsbConstants.USB_DIR_OUT) {
                        // force = true lets the claim detach any kernel driver bound to the
                        // interface, so bulkTransfer on this endpoint can reach the device.
                        connection.claimInterface(iface, true)
                        endpoint = ep
                        break
                    }
                }
                // The inner break only leaves the endpoint loop; this check stops the interface
                // loop once an endpoint is found.
                if (endpoint != null) break
            }
        }

        // Without a usable endpoint the connection opened above is closed before returning, so no
        // handle is left open on this path.
        if (endpoint == null) {
            appendLog("❌ 未找到BULK OUT端点")
            connection.close()
            return
        }

        appendLog("✅ 找到BULK OUT端点，开始测试...")
        appendLog("")

        // 获取所有钱箱命令
        val commands = DrawerCommands.ALL_COMMANDS.toList()
        // Logs how many commands DrawerCommands.ALL_COMMANDS provides; each entry is a display
        // name paired with the raw bytes to send.
        appendLog("${commands.size}")
        appendLog("每发送一个命令后会弹出确认对话框")
        appendLog("")

        // 显示命令选择对话框
        val name = device.productName ?: deviceName
        // From here the open connection and endpoint belong to the dialog flow, which closes the
        // connection on each of its exit paths.
        launchStepTestDialog(name, commands, endpoint, connection)
    }

    /**
     * 启动逐步测试对话框（每次发送一个命令）
     */
    private fun launchStepTestDialog(
        deviceName: String,
        commands: List<Pair<String, ByteArray>>,
        endpoint: android.hardware.usb.UsbEndpoint,
        connection: android.hardware.usb.UsbDeviceConnection
    ) {
        // Menu entries are the command names in the same order as commands, so which indexes both.
        val commandNames = commands.map { it.first }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage("""
                $deviceName
                
                选择一个命令发送，或选择「全部测试」逐个测试：
                """.trimIndent())
            .setItems(commandNames) { _, which ->
                val (cmdName, cmdBytes) = commands[which]
                // A single chosen command is sent once and the connection is closed right after,
                // so trying another command means starting the test again.
                scope.launch {
                    sendSingleDrawerCommand(cmdName, cmdBytes, endpoint, connection)
                    // 选中一项时对话框直接关闭（不触发取消），发送后在此关闭连接
                    connection.close()
                }
            }
            .setNeutralButton("") { _, _ ->
                scope.launch {
                    // The neutral button hands the connection to the sequential run, which closes
                    // it itself when it ends.
                    testAllCommandsOneByOne(deviceName, commands, endpoint, connection)
                }
            }
            .setNegativeButton("") { _, _ ->
                connection.close()
                // Declining closes the connection and re-enables the test button.
                appendLog("")
                restoreButton()
            }
            .setOnCancelListener {
                // A back press or touch outside also closes the connection and restores the
                // button, so the handle is released however the dialog is dismissed.
                connection.close()
                restoreButton()
            }
            .show()
    }

    /**
     * 发送单个钱箱命令
     */
    internal suspend fun sendSingleDrawerCommand(
        cmdName: String,
        cmdBytes: ByteArray,
        endpoint: android.hardware.usb.UsbEndpoint,
        connection: android.hardware.usb.UsbDeviceConnection
    ) {
        // Bytes become two-digit uppercase hex joined by spaces, e.g. bytes 0x01 and 0xFA give 01
        // FA; a negative Kotlin byte prints as its unsigned value, so -6 also gives FA.
        val hex = cmdBytes.joinToString(" ") { "%02X".format(it) }
        appendLog("$cmdName")
        appendLog("$hex")

        // 尝试发送
        try {
            // bulkTransfer blocks for up to 2000 ms and returns the number of bytes written, or a
            // negative value on failure; either outcome is just logged.
            val result = connection.bulkTransfer(endpoint, cmdBytes, cmdBytes.size, 2000)
            if (result >= 0) {
                appendLog("$result")
            } else {
                appendLog("$result)")
            }
        } catch (e: Exception) {
            appendLog("${e.message}")
        }
    }

    /**
     * 逐个测试所有命令
     */
    internal fun testAllCommandsOneByOne(
        deviceName: String,
        commands: List<Pair<String, ByteArray>>,
        endpoint: android.hardware.usb.UsbEndpoint,
        connection: android.hardware.usb.UsbDeviceConnection
    ) {
        // Starts the one-command-at-a-time sequence at index 0 with no stop request.
        appendLog("")
        appendLog("🔄 开始逐个测试 ${commands.size}")
        appendLog("")

        // 创建串行测试队列
        runOnUiThread {
            // The sequence begins on the UI thread because each step ends by showing a dialog.
            showNextCommandDialog(deviceName, commands, endpoint, connection, 0, false)
        }
    }

    /**
     * One step of the sequential test: sends commands[currentIndex], then asks whether the drawer
     * opened. Progress is carried in the arguments rather than in fields, and each No answer calls
     * this again with currentIndex + 1.
     */
    internal fun showNextCommandDialog(
        deviceName: String,
        commands: List<Pair<String, ByteArray>>,
        endpoint: android.hardware.usb.UsbEndpoint,
        connection: android.hardware.usb.UsbDeviceConnection,
        currentIndex: Int,
        wasStopped: Boolean
    ) {
        // Termination is reached when the index passes the end, e.g. index 3 of a 3-command list
        // after the third No, or when Stop passes wasStopped; both close the connection and
        // restore the button.
        if (currentIndex >= commands.size || wasStopped) {
            // 全部测试完毕或停止，关闭连接
            connection.close()
            appendLog("")
            if (wasStopped) {
                appendLog("")
            } else {
                appendLog("❌ 测试了所有命令，钱箱都未打开")
                appendLog("")
                appendLog("💡 可能的原因：")
                appendLog("   1. 钱箱连接在另一台打印机上")
                appendLog("")
                appendLog("   3. 钱箱本身故障")
                appendLog("")
                appendLog("")
            }
            restoreButton()
            return
        }

        val (cmdName, cmdBytes) = commands[currentIndex]
        val hex = cmdBytes.joinToString(" ") { "%02X".format(it) }

        // 发送命令
        scope.launch {
            // Progress uses a 1-based position, so index 0 of 12 commands logs as [1/12.
            appendLog("[${currentIndex + 1}/${commands.size}$cmdName: $hex")

            try {
                // Same 2000 ms blocking transfer as the single-send path; a failure or exception
                // is logged, but the confirmation dialog is still shown so the user can move on.
                val result = connection.bulkTransfer(endpoint, cmdBytes, cmdBytes.size, 2000)
                if (result >= 0) {
                    appendLog("      ✅ 已发送，等待钱箱响应...")
                } else {
                    appendLog("")
                }
            } catch (e: Exception) {
                appendLog("${e.message}")
            }

            // 显示确认对话框
            delay(100)  // 等待一下让命令执行

            // The question dialog is not cancelable, so only its three buttons end the step, and
            // each either closes the connection or moves to the next step.
            runOnUiThread {
                AlertDialog.Builder(this@UsbSnifferActivity)
                    .setTitle("钱箱打开了吗？")
                    .setMessage("$cmdName\n$hex$deviceName\n\n💡 请检查钱箱是否弹出？")
                    .setPositiveButton("") { _, _ ->
                        // 记录成功的命令
                        appendLog("")
                        appendLog("")
                        appendLog("$cmdName")
                        appendLog("$hex")
                        appendLog("")

                        // A Yes answer ends the sequence here: the working command has been
                        // logged, the connection is closed and the remaining commands are skipped.
                        connection.close()
                        appendLog("")
                        restoreButton()
                    }
                    .setNegativeButton("❌ 没反应，下一个") { _, _ ->
                        // 继续测试下一个，给打印机一点间隔时间
                        scope.launch {
                            // A 500 ms pause before the next send gives the printer time between
                            // commands; cancelling the scope in onDestroy cancels this wait and
                            // the pending next step.
                            delay(500)
                            runOnUiThread {
                                // Re-entry with the next index; when that index equals
                                // commands.size the call takes the termination branch instead of
                                // sending.
                                showNextCommandDialog(deviceName, commands, endpoint, connection, currentIndex + 1, false)
                            }
                        }
                    }
                    .setNeutralButton("") { _, _ ->
                        // 停止测试
                        showNextCommandDialog(deviceName, commands, endpoint, connection, currentIndex, true)
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * Sends every command in ALL_COMMANDS back to back without asking the user, with a 1000 ms
     * transfer timeout and a 200 ms pause after each, logging each transfer result.
     */
    private suspend fun testDrawerCommandsOnEndpoint(
        connection: android.hardware.usb.UsbDeviceConnection,
        endpoint: android.hardware.usb.UsbEndpoint,
        device: android.hardware.usb.UsbDevice
    ) {
        // 测试所有钱箱命令
        val commands = DrawerCommands.ALL_COMMANDS
        appendLog("${commands.size}")

        // The try sits inside the loop, so an exception on one command is logged and the loop
        // continues with the next.
        for ((cmdName, cmdBytes) in commands) {
            val hex = cmdBytes.joinToString(" ") { "%02X".format(it) }

            // 发送命令
            try {
                val result = connection.bulkTransfer(endpoint, cmdBytes, cmdBytes.size, 1000)
                // The timestamp appears in the log line only when the capture switch is on;
                // otherwise the same line is logged without it.
                val time = dateFormat.format(Date())

                val status = when {
                    result >= 0 -> "$result)"
                    else -> "$result)"
                }

                if (isCapturing) {
                    appendLog("      [$time$cmdName: $hex -> $status")
                } else {
                    appendLog("      $cmdName: $hex -> $status")
                }

                // 发送后等待一下
                kotlinx.coroutines.delay(200)
            } catch (e: Exception) {
                appendLog("      $cmdName${e.message}")
            }
        }
    }

    /**
     * Tries each entry of escCommands as a control transfer under each requestType/request pair in
     * transferParams, so four commands times four pairs gives sixteen transfers, each with value
     * and index 0, a 1000 ms timeout and a 100 ms pause after it.
     */
    private suspend fun testControlTransfers(
        connection: android.hardware.usb.UsbDeviceConnection,
        device: android.hardware.usb.UsbDevice
    ) {
        // 测试命令
        val escCommands = listOf(
            "" to byteArrayOf(),
            "" to byteArrayOf(),
            "" to byteArrayOf(),
            "" to byteArrayOf()
        )

        // 测试不同的控制传输参数组合
        val transferParams = listOf(
            "" to (0x40 to 0x03),      // requestType, request
            "" to (0x21 to 0x03),
            "" to (0x21 to 0x09),
            "Vendor" to (0x40 to 0x02)
        )

        for ((cmdName, cmdBytes) in escCommands) {
            val hex = cmdBytes.joinToString(" ") { "%02X".format(it) }

            appendLog("$cmdName...")

            // Under the USB standard, requestType 0x40 means host-to-device, vendor type, device
            // recipient, and 0x21 means host-to-device, class type, interface recipient.
            for ((label, params) in transferParams) {
                try {
                    val result = connection.controlTransfer(
                        params.first,   // requestType
                        params.second,  // request
                        0, 0,           // value, index
                        cmdBytes,       // data
                        cmdBytes.size,  // length
                        1000
                    )

                    val time = dateFormat.format(Date())
                    val status = if (result >= 0) "" else ""

                    if (isCapturing) {
                        appendLog("          [$time$label): $hex -> $status ($result)")
                    } else {
                        appendLog("$label): $hex -> $status ($result)")
                    }

                    kotlinx.coroutines.delay(100)
                } catch (e: Exception) {
                    appendLog("$label${e.message}")
                }
            }
        }
    }

    /**
     * 复制日志到剪贴板
     */
    private fun copyLogToClipboard() {
        // Copies a report to the clipboard: a header with the current time and device model, the
        // system-info panel, then the log text; an empty log only shows a toast.
        try {
            val logContent = usbLogText.text.toString()
            if (logContent.isEmpty()) {
                showToast("")
                return
            }

            // The report is built from the views' current text, not from logBuffer, so log lines
            // still waiting in the handler queue are not included.
            val fullLog = buildString {
                appendLine("========== USB通信抓取日志 ==========")
                appendLine("${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
                appendLine("${Build.MODEL}")
                append("")
                appendLine(systemInfoText.text.toString())
                appendLine()
                append(logContent)
                append("")
            }

            val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText("", fullLog)
            clipboard.setPrimaryClip(clip)

            showToast("日志已复制到剪贴板")
            appendLog("")
            appendLog("✅ 日志已复制到剪贴板")
            appendLog("📋 可直接在微信中粘贴发送给开发者")

        } catch (e: Exception) {
            Log.e(TAG, "copyLogToClipboard: ${e.message}", e)
            showToast("${e.message}")
        }
    }

    /**
     * 导出并保存日志文件到Downloads目录
     */
    private fun exportLog() {
        // Writes the same report layout as copyLogToClipboard to a .txt file in the public
        // Downloads directory, then offers to share it; any failure is logged and shown as a
        // toast.
        try {
            val logContent = usbLogText.text.toString()
            if (logContent.isEmpty()) {
                showToast("")
                return
            }

            val fileName = "${SimpleDateFormat("", Locale.getDefault()).format(Date())}.txt"
            val contentToSave = buildString {
                appendLine("========== USB通信抓取日志 ==========")
                appendLine("${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
                appendLine("${Build.MODEL}")
                append("")
                appendLine(systemInfoText.text.toString())
                appendLine()
                append(logContent)
                append("")
            }

            // 保存到Downloads目录
            val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS
            )
            // A failure to create the directory shows up later as an exception from outputStream,
            // which the catch below handles.
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs()
            }

            // An existing file with the same name is overwritten, since outputStream opens it for
            // writing from the start.
            val logFile = File(downloadsDir, fileName)
            // use closes both streams even if write throws, and the text is encoded as UTF-8 so
            // the Chinese log lines are kept intact.
            logFile.outputStream().use { fos ->
                OutputStreamWriter(fos, Charsets.UTF_8).use { writer ->
                    writer.write(contentToSave)
                }
            }

            appendLog("")
            appendLog("✅ 日志已导出到Downloads目录")
            appendLog("$fileName")
            appendLog("💻 通过USB连接电脑即可拷贝")

            showToast("$fileName")

            // 显示分享选项
            AlertDialog.Builder(this)
                .setTitle("日志导出成功")
                .setMessage("日志文件已保存:\n${logFile.absolutePath}\n\n文件在 Downloads 文件夹中\n可通过USB连接电脑拷贝")
                .setPositiveButton("") { _, _ ->
                    shareLogFile(logFile)
                }
                .setNegativeButton("", null)
                .show()

        } catch (e: Exception) {
            Log.e(TAG, "exportLog: ${e.message}", e)
            appendLog("导出日志失败: ${e.message}")
            showToast("${e.message}")
        }
    }

    /**
     * Opens the system chooser with an ACTION_SEND intent carrying the file as EXTRA_STREAM plus a
     * subject and body text; if starting it throws, the message is toasted.
     */
    private fun shareLogFile(file: File) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "USB通信抓取日志")
            intent.putExtra(Intent.EXTRA_TEXT, "USB通信抓取日志，请查看附件。")
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, ""))
        } catch (e: Exception) {
            showToast("${e.message}")
        }
    }

    /**
     * Clears the buffer and the view immediately; log posts already queued in the handler still
     * run afterwards and append to the cleared text.
     */
    private fun clearLog() {
        logBuffer.clear()
        usbLogText.text = ""
        appendLog("")
    }

    /**
     * Posted to the main looper so coroutines and dialog callbacks can both call it, and it runs
     * after any log lines queued before it.
     */
    internal fun restoreButton() {
        handler.post {
            testDrawerButton.isEnabled = true
            testDrawerButton.text = "发送钱箱命令"
        }
    }

    /**
     * Writes each message to logcat at once, then appends it to the on-screen log on the main
     * thread; messages appear in call order because the handler queue is first-in first-out.
     */
    internal fun appendLog(message: String) {
        Log.d(TAG, message)

        handler.post {
            // The whole text is read and rebuilt on each call, so an append costs time in
            // proportion to the current log length; a newline is added only when there is existing
            // text.
            val currentText = usbLogText.text.toString()
            val newText = if (currentText.isEmpty()) {
                message
            } else {
                "$currentText\n$message"
            }
            usbLogText.text = newText

            // 滚动到底部
            scrollUsbLog.post {
                // Scrolling is posted again so it runs after the TextView has been laid out with
                // the new text.
                scrollUsbLog.fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Cancelling the scope stops running coroutines, including the delayed next-step chain of
        // the sequential test, before the activity is torn down.
        scope.cancel()
        super.onDestroy()
    }
}
