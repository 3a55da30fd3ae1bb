/*
 * Runs a six-step hardware probe for a cash drawer attached to the Android device and writes every
 * finding into an on-screen scrolling log. startAutoDiagnosis chains the steps on an IO coroutine.
 * The steps list USB devices, pick out those whose vendor ID is in CH340_VID_LIST, list tty nodes,
 * inspect serial drivers in sysfs and check fixed device paths. The last step sends open commands
 * over USB bulk transfer, raw tty writes and a GPIO pulse. The buttons rerun single steps in
 * coroutines of their own. All output goes through log and setProgress, which post to the main
 * looper so that background steps can update views.
 */
package com.selvolix.weighingscale.test

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.selvolix.weighingscale.R
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 钱箱诊断工具
 * 扫描USB/TTY设备，并尝试通过USB、TTY串口、GPIO等方式打开钱箱
 */
class CashDrawerDiagnosisActivity : Activity() {

    private val TAG = "钱箱诊断"
    /**
     * Set in initViews, which runs before the first log call, because every posted append reads
     * this lateinit field.
     */
    private lateinit var tvLog: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Holds only the automatic run. The coroutines started by the manual test buttons are not kept
     * here, so neither a rescan nor onDestroy cancels them.
     */
    private var diagnosisJob: Job? = null
    /**
     * Bound to the main looper so log and setProgress can be called from IO threads. Posted
     * runnables run in posting order, so log lines appear in the order they were queued.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // CH340/CH341设备VID列表
    private val CH340_VID_LIST = listOf(
        "1A86",  // CH340
        "4348",  // CH341
        "248A",
        "0403"   // FTDI
    )

    // 钱箱可能使用的VID列表
    private val CASH_DRAWER_VID_LIST = listOf(
        "2D37",
        "15D2",
        "0403",  // FTDI
        "067B"   // Prolific
    )

    /**
     * Logs the device model and SDK level, then starts the full diagnosis at once without waiting
     * for a button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash_drawer_diagnosis)

        // Must come before any log or setProgress call, since their posted actions touch tvLog and
        // progressBar.
        initViews()
        log("=== 钱箱诊断工具 v2.0 ===\n")
        log("设备型号: ${Build.MODEL}")
        log("Android版本: ${Build.VERSION.SDK_INT}")
        log("内核版本: ${Build.VERSION.RELEASE}\n")

        // 自动开始诊断
        startAutoDiagnosis()
    }

    /**
     * Binds the two views and wires each button to one step. The scan button goes through
     * startAutoDiagnosis, which replaces the run in progress. The other three launch independent
     * coroutines that can run alongside it, so their lines may interleave in the log.
     */
    private fun initViews() {
        tvLog = findViewById(R.id.tvLog)
        progressBar = findViewById(R.id.progressBar)

        findViewById<Button>(R.id.btnScanDevices).setOnClickListener {
            startAutoDiagnosis()
        }

        findViewById<Button>(R.id.btnTestCH340).setOnClickListener {
            testCH340Device()
        }

        findViewById<Button>(R.id.btnTestTTY).setOnClickListener {
            testTTYDevices()
        }

        findViewById<Button>(R.id.btnTestOpenDrawer).setOnClickListener {
            testOpenDrawer()
        }

        findViewById<Button>(R.id.btnClearLog).setOnClickListener {
            // Clears only the text already shown. Lines still queued in mainHandler from a running
            // step appear after the clear.
            tvLog.text = ""
        }
    }

    /**
     * Posts the append because callers run on IO dispatcher threads and views may only be touched
     * on the main thread. Each call adds exactly one newline, so log("") gives a blank line and a
     * message ending in "\n" gives two.
     */
    private fun log(msg: String) {
        mainHandler.post {
            tvLog.append(msg + "\n")
            // The scroll is posted to the ScrollView so it runs after the new text has been laid
            // out; scrolling right away would stop short of the last line.
            findViewById<ScrollView>(R.id.scrollView).post {
                findViewById<ScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes up no layout space.
     */
    private fun setProgress(show: Boolean) {
        mainHandler.post {
            progressBar.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Cancellation is cooperative. The old run stops at its next delay or withContext boundary,
     * while blocking work such as a USB bulk transfer or Thread.sleep finishes first.
     */
    private fun startAutoDiagnosis() {
        // The old job is read before diagnosisJob is overwritten, so the new coroutine can still
        // join it.
        val previousJob = diagnosisJob
        previousJob?.cancel()
        // A fresh scope for each run, not tied to the activity lifecycle. Only onDestroy, through
        // diagnosisJob, reaches it.
        diagnosisJob = CoroutineScope(Dispatchers.IO).launch {
            // Waits for the earlier run to end so its hide is posted before this run's show.
            previousJob?.join()
            setProgress(true)
            try {
                // 1. 扫描USB设备
                scanUsbDevices()
                // The 300 ms pauses space out the steps and also act as cancellation points where
                // a replaced run stops.
                delay(300)

                // 2. 识别CH340设备
                identifyCH340Devices()
                delay(300)

                // 3. 扫描TTY设备
                scanTTYDevices()
                delay(300)

                // 4. 检查USB串口驱动和ttyUSB设备
                createTTYUSBDevices()
                delay(300)

                // 5. 查找可能的钱箱设备
                scanPossibleCashDrawerDevices()
                delay(300)

                // 6. 尝试打开钱箱
                tryOpenCashDrawer()

            } catch (e: Exception) {
                // CancellationException is an Exception, so a cancelled run also lands here and
                // logs its message before finally runs.
                log("错误: ${e.message}")
            } finally {
                // Runs on success, error and cancel alike. Because the next run joins this job
                // first, this hide is always queued before that run's show.
                setProgress(false)
            }
        }
    }

    /**
     * 第一步：扫描USB设备
     */
    private suspend fun scanUsbDevices() {
        // deviceList is a map keyed by device path and is empty when nothing is attached; that
        // case logs one line and returns early.
        withContext(Dispatchers.IO) {
            log("=== [1] USB设备扫描 ===")
            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            val devices = usbManager.deviceList

            if (devices.isEmpty()) {
                log("未检测到USB设备")
                return@withContext
            }

            log("检测到 ${devices.size} 个USB设备:\n")

            devices.entries.forEachIndexed { index, entry ->
                val device = entry.value
                // Four uppercase hex digits, so vendorId 6790 becomes "1A86" and matches the list
                // entries as plain strings.
                val vid = String.format("%04X", device.vendorId)
                val pid = String.format("%04X", device.productId)
                val productName = device.productName ?: "未知"
                // Permission is only reported here and never requested. Later steps open devices
                // without asking for it.
                val hasPermission = usbManager.hasPermission(device)

                // 识别设备类型
                val deviceType = when {
                    // when stops at its first match, so a VID present in both lists, such as
                    // "0403", gets only the serial-adapter label.
                    vid.uppercase() in CH340_VID_LIST -> "🔑 [可能是USB转串口]"
                    vid.uppercase() in CASH_DRAWER_VID_LIST -> "💰 [可能是钱箱]"
                    else -> ""
                }

                log("${index + 1}. 设备路径: ${device.deviceName}")
                log("   VID: $vid PID: $pid")
                log("   名称: $productName")
                log("   权限: ${if (hasPermission) "✅ 已授权" else "❌ 未授权"}")
                log("   接口数: ${device.interfaceCount} $deviceType")
                log("")
            }
        }
    }

    /**
     * 第二步：识别CH340/CH341设备
     */
    private suspend fun identifyCH340Devices() {
        // Uses the same VID matching as step 1, but also walks each matching device's interfaces.
        // The found flag selects the fallback message when nothing matched.
        withContext(Dispatchers.IO) {
            log("=== [2] 识别CH340/CH341设备 ===")
            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            val devices = usbManager.deviceList

            var found = false
            // Every matching device gets its own block, hint line included, so two adapters
            // produce two blocks.
            for ((_, device) in devices) {
                val vid = String.format("%04X", device.vendorId)
                if (vid.uppercase() in CH340_VID_LIST) {
                    found = true
                    val pid = String.format("%04X", device.productId)
                    log("✅ 发现CH340/CH341设备!")
                    log("   VID: $vid PID: $pid")
                    log("   设备名: ${device.productName}")
                    log("   接口: ${device.interfaceCount}")

                    // 列出各接口的端点数
                    for (i in 0 until device.interfaceCount) {
                        val intf = device.getInterface(i)
                        log("   接口$i: 端点数=${intf.endpointCount}")
                    }
                    log("")
                    log("💡 这个设备很可能是钱箱的USB转串口接口!")
                }
            }

            if (!found) {
                log("未发现CH340/CH341设备")
            }
            log("")
        }
    }

    /**
     * 第三步：扫描TTY设备
     */
    private suspend fun scanTTYDevices() {
        // Searches three directories for names starting with "tty" or "cu.". A missing directory
        // is skipped. A null listFiles result, as for an unreadable directory, is treated like an
        // empty one. Each directory's exceptions are swallowed so one failure does not stop the
        // others.
        withContext(Dispatchers.IO) {
            log("=== [3] TTY设备扫描 ===")

            val paths = listOf(
                "/dev" to "标准串口",
                "/dev/usb" to "USB串口",
                "/sys/class/tty" to "TTY类"
            )

            var foundAny = false
            for ((basePath, name) in paths) {
                try {
                    val dir = File(basePath)
                    if (!dir.exists()) continue

                    val files = dir.listFiles { file ->
                        file.name.startsWith("tty") || file.name.startsWith("cu.")
                    }

                    if (!files.isNullOrEmpty()) {
                        foundAny = true
                        log("$name ($basePath):")
                        files.forEach { file ->
                            val readable = file.canRead()
                            // canRead and canWrite are checked for this app's process, so "--"
                            // means the node exists but the app cannot open it.
                            val writable = file.canWrite()
                            // The hint is printed only when none of the three directories yielded
                            // a match.
                            val perms = (if (readable) "R" else "-") + (if (writable) "W" else "-")
                            log("  - ${file.name} [$perms]")
                        }
                        log("")
                    }
                } catch (e: Exception) {
                    // 忽略
                }
            }

            if (!foundAny) {
                log("未找到TTY设备节点")
                log("")
                log("💡 提示: 可能需要创建ttyUSB设备节点")
            }
        }
    }

    /**
     * 第四步：检查USB串口驱动和ttyUSB设备节点
     */
    private suspend fun createTTYUSBDevices() {
        // Creates no node itself. It reads lsmod output, may run modprobe, lists
        // /sys/bus/usb-serial and walks /sys/bus/usb/devices for CH340-listed vendors.
        withContext(Dispatchers.IO) {
            log("=== [4] 尝试创建ttyUSB设备节点 ===")

            try {
                // 未加载USB串口驱动时尝试加载
                val loadResult = runCommand("lsmod")
                // runCommand returns "" on any failure, so when lsmod cannot run neither name is
                // found and modprobe is attempted anyway; the modprobe results are not checked.
                if (!loadResult.contains("usbserial") && !loadResult.contains("ch341")) {
                    log("尝试加载USB串口驱动...")
                    runCommand("modprobe ch341")
                    runCommand("modprobe usbserial")
                } else {
                    log("✅ USB串口驱动已加载")
                }

                // 查找串行USB设备
                val serialDevices = File("/sys/bus/usb-serial")
                if (serialDevices.exists()) {
                    // A null result from listFiles also falls into the "empty" message below.
                    val files = serialDevices.listFiles()
                    if (!files.isNullOrEmpty()) {
                        log("找到串行设备:")
                        files.forEach { log("  $it") }
                    } else {
                        log("USB串行目录为空")
                    }
                }

                // 检查CH340设备是否有ttyUSB链接
                val usbDevices = File("/sys/bus/usb/devices")
                if (usbDevices.exists()) {
                    usbDevices.listFiles()?.forEach { usbDev ->
                        try {
                            val idVendorFile = File(usbDev, "idVendor")
                            val idProductFile = File(usbDev, "idProduct")

                            if (idVendorFile.exists() && idProductFile.exists()) {
                                // The value is trimmed of its trailing newline and uppercased so
                                // that a lowercase "1a86" matches the "1A86" list entry.
                                val vid = idVendorFile.readText().trim().uppercase()
                                val pid = idProductFile.readText().trim().uppercase()

                                if (vid in CH340_VID_LIST) {
                                    log("找到CH340设备: $vid:$pid")
                                    log("  路径: ${usbDev.absolutePath}")

                                    // 查找相关的ttyUSB
                                    val ttyUSB = File(usbDev, "ttyUSB")
                                    if (ttyUSB.exists()) {
                                        log("  ✅ ttyUSB已存在")
                                    } else {
                                        log("  ⚠️ 未找到ttyUSB链接")
                                        log("  💡 可能需要加载ch341内核模块")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // 忽略单个设备错误
                        }
                    }
                }

            } catch (e: Exception) {
                log("创建设备节点失败: ${e.message}")
            }
            log("")
        }
    }

    /**
     * 第五步：查找可能的钱箱设备
     */
    private suspend fun scanPossibleCashDrawerDevices() {
        // Checks a fixed list of paths and logs only those that exist, so missing paths print
        // nothing. Entries containing "*" are matched as patterns inside their parent directory.
        withContext(Dispatchers.IO) {
            log("=== [5] 扫描可能的钱箱设备 ===")

            // 检查常见的钱箱控制路径
            val possiblePaths = listOf(
                "/dev/ttyUSB0" to "USB转串口0",
                "/dev/ttyUSB1" to "USB转串口1",
                "/dev/ttyS0" to "串口0",
                "/dev/ttyS1" to "串口1",
                "/dev/ttyS4" to "串口4",
                "/dev/ttyS5" to "串口5",
                "/dev/ttyS6" to "串口6",
                "/dev/ttyACM0" to "ACM串口0",
                "/dev/cu.*" to "CU设备",
                "/sys/class/tty/ttyUSB0" to "SYS:USB串口0",
                "/sys/class/gpio" to "GPIO控制",
                "/sys/class/leds" to "LED/钱箱GPIO"
            )

            for ((path, description) in possiblePaths) {
                try {
                    if (path.contains("*")) {
                        // 通配符匹配
                        val pattern = path.substringBeforeLast("/")
                        val dir = File(pattern)
                        if (dir.exists()) {
                            // The dot is escaped before "*" is replaced. Reversing the order would
                            // also escape the dot in the inserted ".*" and break the wildcard.
                            val regex = Regex(path.substringAfterLast("/").replace(".", "\\.").replace("*", ".*"))
                            dir.listFiles { file -> regex.matches(file.name) }?.forEach {
                                log("$description: ${it.absolutePath}")
                            }
                        }
                    } else {
                        // Non-pattern paths are checked for existence and for read and write
                        // access by this process.
                        val file = File(path)
                        if (file.exists()) {
                            val readable = file.canRead()
                            val writable = file.canWrite()
                            val perms = (if (readable) "R" else "-") + (if (writable) "W" else "-")
                            log("✅ 存在: $path [$perms] ($description)")
                        }
                    }
                } catch (e: Exception) {
                    // 忽略
                }
            }
            log("")
        }
    }

    /**
     * 第六步：尝试打开钱箱
     */
    private suspend fun tryOpenCashDrawer() {
        // Tries four routes in a fixed order and does not stop after one reports success: matching
        // USB devices, writable tty nodes, then GPIO.
        withContext(Dispatchers.IO) {
            log("=== [6] 尝试打开钱箱 ===")

            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            val devices = usbManager.deviceList

            // 方法1: 通过CH340设备
            for ((_, device) in devices) {
                val vid = String.format("%04X", device.vendorId)
                val pid = String.format("%04X", device.productId)

                // The two ifs are independent, so a device whose VID is in both lists, such as
                // "0403", is tried twice.
                if (vid.uppercase() in CH340_VID_LIST) {
                    log("尝试通过CH340设备控制钱箱...")
                    tryOpenViaUsbConnection(device)
                }

                // 方法2: 通过疑似钱箱设备
                if (vid.uppercase() in CASH_DRAWER_VID_LIST || pid == "2023") {
                    log("尝试通过设备 $vid:$pid 打开钱箱...")
                    tryOpenViaUsbConnection(device)
                }
            }

            // 方法3: 通过TTY设备
            val ttyDevices = listOf("/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyS0", "/dev/ttyS4", "/dev/ttyS5")
            // A node is tried only if it exists and this process can write to it; other nodes are
            // skipped without a log line.
            for (ttyPath in ttyDevices) {
                try {
                    val ttyFile = File(ttyPath)
                    if (ttyFile.exists() && ttyFile.canWrite()) {
                        log("尝试通过 $ttyPath 打开钱箱...")
                        tryOpenViaTTY(ttyPath)
                    }
                } catch (e: Exception) {
                    // 忽略
                }
            }

            // 方法4: 通过GPIO
            log("尝试GPIO方式...")
            // Always attempted, whatever the earlier routes reported.
            tryGPIOMethod()

            log("\n诊断完成!")
        }
    }

    /**
     * 方式1: 通过USB连接打开钱箱
     */
    private fun tryOpenViaUsbConnection(device: UsbDevice) {
        // Opens the device, then sends each command in turn through endpoint 0 of interface 0. A
        // command counts as sent when bulkTransfer returns a positive byte count, and any one
        // success triggers the final message. The connection is closed after all commands.
        val vid = String.format("%04X", device.vendorId)
        val pid = String.format("%04X", device.productId)
        log("  设备路径: ${device.deviceName}")
        log("  尝试USB直接通信...")

        // 使用USB Bulk传输发送打开钱箱命令
        // ESC/POS钱箱命令: ESC p m t1 t2
        val openCommands = listOf(
            // 标准ESC/POS钱箱命令
            byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()),
            // 备选命令
            byteArrayOf(0x1B, 0x70, 0x01, 0x25, 0x00),
            byteArrayOf(0x07, 0x07, 0x07),
            byteArrayOf(0x10, 0x14, 0x01, 0x00, 0x00)
        )

        try {
            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            val usbConnection = usbManager.openDevice(device)

            // A null connection means the device could not be opened, so nothing is sent.
            if (usbConnection != null) {
                log("  ✅ USB连接已建立")

                var success = false
                // The interface is claimed with force and released around each command. If
                // claimInterface returns false, that command is skipped without a log line.
                openCommands.forEachIndexed { index, cmd ->
                    try {
                        // 尝试通过第一个接口发送
                        if (usbConnection.claimInterface(device.getInterface(0), true)) {
                            val endpoint = device.getInterface(0).getEndpoint(0)
                            // The 500 ms timeout bounds how long each command can block this IO
                            // thread; a negative return counts as not sent.
                            val sent = usbConnection.bulkTransfer(endpoint, cmd, cmd.size, 500)
                            if (sent > 0) {
                                log("  ✅ 命令${index+1}发送成功")
                                success = true
                            }
                            usbConnection.releaseInterface(device.getInterface(0))
                        }
                    } catch (e: Exception) {
                        log("  ⚠️ 命令${index+1}失败: ${e.message}")
                    }
                }

                if (success) {
                    log("  💰 钱箱可能已打开!")
                }

                usbConnection.close()
            } else {
                log("  ❌ 无法打开USB连接")
            }
        } catch (e: Exception) {
            log("  ❌ USB通信失败: ${e.message}")
        }
    }

    /**
     * 方式2: 通过TTY串口打开钱箱
     */
    private fun tryOpenViaTTY(ttyPath: String) {
        // Configures the port with stty and then writes two payloads, each through a fresh
        // FileOutputStream that use closes afterwards.
        try {
            // 配置串口参数
            val stty = arrayOf("stty", "-F", ttyPath, "9600", "raw", "-echo")
            // waitFor makes the port settings apply before the writes. If stty cannot be started,
            // exec throws into the outer catch and neither payload is sent. Its exit status is not
            // checked.
            Runtime.getRuntime().exec(stty).waitFor()

            // 发送钱箱命令
            val openCmd = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
            val backupCmd = byteArrayOf(0x07) // BEL

            // Each payload is caught on its own, so a failed first write still lets the BEL byte
            // be tried.
            listOf(openCmd, backupCmd).forEachIndexed { index, cmd ->
                try {
                    FileOutputStream(ttyPath).use { outputStream ->
                        outputStream.write(cmd)
                        outputStream.flush()
                    }

                    log("  ✅ TTY命令${index+1}发送成功: $ttyPath")
                } catch (e: Exception) {
                    log("  ❌ TTY命令${index+1}失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            log("  ❌ TTY通信失败: ${e.message}")
        }
    }

    /**
     * 方式3: 通过GPIO打开钱箱
     */
    private fun tryGPIOMethod() {
        // runCommand never throws, so the catch is reached only if Thread.sleep is interrupted.
        // The "sent" line does not depend on whether any write took effect.
        log("  尝试GPIO控制...")

        try {
            // 导出GPIO17并发送脉冲
            runCommand("echo 17 > /sys/class/gpio/export")
            runCommand("echo out > /sys/class/gpio/gpio17/direction")
            runCommand("echo 1 > /sys/class/gpio/gpio17/value")
            Thread.sleep(100)
            runCommand("echo 0 > /sys/class/gpio/gpio17/value")
            Thread.sleep(100)
            runCommand("echo 1 > /sys/class/gpio/gpio17/value")
            Thread.sleep(100)
            runCommand("echo 0 > /sys/class/gpio/gpio17/value")

            log("  💰 GPIO脉冲已发送")
        } catch (e: Exception) {
            log("  ⚠️ GPIO方法不可用: ${e.message}")
        }
    }

    /**
     * Runs the string through sh -c so that redirections like "echo 1 > file" work. It closes
     * stdin so the command cannot wait for input, reads stdout to EOF and then waits for exit. Any
     * exception yields "", so callers cannot tell failure apart from empty output.
     */
    private fun runCommand(cmd: String): String {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", cmd))
            process.outputStream.close()
            val output = BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                reader.readText()
            }
            process.waitFor()
            process.errorStream.close()
            output
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 手动测试CH340设备
     */
    private fun testCH340Device() {
        // Runs only step 2, with its own header logged first, in a scope that is not stored
        // anywhere.
        CoroutineScope(Dispatchers.IO).launch {
            log("=== 手动测试CH340设备 ===")
            identifyCH340Devices()
        }
    }

    /**
     * 手动测试TTY设备
     */
    private fun testTTYDevices() {
        // Runs only step 3, with the same untracked scope as the other manual tests.
        CoroutineScope(Dispatchers.IO).launch {
            log("=== 手动测试TTY设备 ===")
            scanTTYDevices()
        }
    }

    /**
     * 手动测试打开钱箱
     */
    private fun testOpenDrawer() {
        // Runs step 6 alone, without the earlier scans, and still ends with the completion line.
        CoroutineScope(Dispatchers.IO).launch {
            log("=== 手动测试打开钱箱 ===")
            tryOpenCashDrawer()
        }
    }

    /**
     * Cancels only the automatic run. Work already blocked in a transfer or a sleep finishes
     * before the cancel takes effect.
     */
    override fun onDestroy() {
        super.onDestroy()
        diagnosisJob?.cancel()
    }
}
