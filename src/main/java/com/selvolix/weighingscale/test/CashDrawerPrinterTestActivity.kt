/*
 * Provides a manual test screen that looks for one USB printer by vendor and product ID and sends
 * it raw byte commands meant to open a cash drawer attached to the printer. Each button handler
 * starts an IO coroutine that takes the same path: find the device, log its interfaces and
 * endpoints, open a connection, claim interfaces, call bulkTransfer on OUT endpoints, then close
 * the connection. Both flows report only through log(), which posts to the main thread, so the
 * coroutines never touch views directly. Transfer results show only whether USB accepted the
 * bytes, not whether the drawer opened.
 */
package com.selvolix.weighingscale.test

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.selvolix.weighingscale.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * USB钱箱测试Activity - 通过打印机DK端口控制
 */
class CashDrawerPrinterTestActivity : Activity() {

    /**
     * Bound in initViews; the blocks posted by log() dereference this and scrollView, so the views
     * must be bound before any of those blocks runs.
     */
    private lateinit var tvLog: TextView
    private lateinit var scrollView: ScrollView
    /**
     * Main-looper handler that lets log(), called from Dispatchers.IO coroutines, update the
     * TextView on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val TAG = ""

    // 打印机VID/PID
    private val PRINTER_VID = ""
    /**
     * Compared case-insensitively with the formatted productId in findPrinterDevice; both this and
     * PRINTER_VID must match for a device to be chosen.
     */
    private val PRINTER_PID = "2023"

    // 自动测试用的命令列表
    private val drawerCommands = listOf(
        Pair("", byteArrayOf()),
        Pair("", byteArrayOf()),
        Pair("", byteArrayOf()),
        Pair("", byteArrayOf()),
        Pair("", byteArrayOf()),
        Pair("", byteArrayOf()),
        Pair("", byteArrayOf()),
        Pair("", byteArrayOf()),
        Pair("Init+DK", byteArrayOf()),
        Pair("Pulse-H", byteArrayOf(-1, 0, 0, 0, 0)),
        Pair("", byteArrayOf(7, 7, 7)),
        Pair("", byteArrayOf(7, 7, 7, 7, 7)),
        Pair("", byteArrayOf()),
        Pair("Status+DK", byteArrayOf()),
        Pair("Drive-1 (ESC <)", byteArrayOf()),
        Pair("Drive-2 (ESC =)", byteArrayOf()),
        Pair("", byteArrayOf()),
        Pair("", byteArrayOf()),
    )

    // 接口及其端点信息
    data class InterfaceEndpointInfo(
        val interfaceIndex: Int,
        val usbInterface: UsbInterface,
        val interfaceClass: Int,
        val outEndpoints: List<Pair<Int, UsbEndpoint>>,  // (index, endpoint)
        val inEndpoints: List<Pair<Int, UsbEndpoint>>
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash_drawer_printer_test)

        // Binding views and listeners comes first, so the log lines below, which run after
        // onCreate returns, find tvLog and scrollView ready.
        initViews()

        log("")
        log("检测到打印机: $PRINTER_VID:$PRINTER_PID")
        log("钱箱应连接在打印机背后的DK接口\n")
    }

    private fun initViews() {
        tvLog = findViewById(R.id.tvLog)
        scrollView = findViewById(R.id.scrollView)

        // Every click starts a new coroutine that is not tied to the activity, so pressing twice
        // runs two flows at once, each with its own connection.
        findViewById<Button>(R.id.btnInitPrinter).setOnClickListener {
            initPrinter()
        }

        findViewById<Button>(R.id.btnAutoTest).setOnClickListener {
            autoTestDrawerCommands()
        }

        // Runs on the main thread inside the click listener, so the text can be cleared without
        // posting.
        findViewById<Button>(R.id.btnClearLog).setOnClickListener {
            tvLog.text = ""
        }
    }

    /**
     * Safe to call from any thread: the append and the scroll are both posted to the main looper.
     */
    private fun log(msg: String) {
        mainHandler.post {
            tvLog.append("$msg\n")
            // The nested post delays the scroll until the view has laid out the appended text, so
            // the log stays at its newest line.
            scrollView.post {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }

    private fun logDebug(msg: String) = Log.d(TAG, msg)

    /**
     * Walks UsbManager.deviceList, a map keyed by device name, and returns the first device whose
     * formatted IDs match; returns null when none match or when an exception is caught and logged.
     */
    private fun findPrinterDevice(): UsbDevice? {
        try {
            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceList = usbManager.deviceList

            log("")
            for ((key, device) in deviceList) {
                val vid = String.format("", device.vendorId)
                val pid = String.format("", device.productId)
                log("$key$vid, PID=$pid${device.interfaceCount}")

                // The equals call with ignoreCase makes upper- and lower-case hex in either string
                // match.
                if (vid.equals(PRINTER_VID, ignoreCase = true) &&
                    pid.equals(PRINTER_PID, ignoreCase = true)) {
                    return device
                }
            }
        } catch (e: Exception) {
            log("${e.message}")
        }
        return null
    }

    /**
     * 扫描设备的所有接口和端点
     */
    private fun scanDeviceInterfaces(device: UsbDevice): List<InterfaceEndpointInfo> {
        // Result follows interface index order; each entry keeps its endpoints split by direction,
        // paired with their index inside the interface.
        val result = mutableListOf<InterfaceEndpointInfo>()

        log("")
        log("${device.deviceName}")
        log("${String.format("", device.vendorId)}, PID: ${String.format("", device.productId)}")
        log("${device.interfaceCount}")

        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            val classStr = getInterfaceClassString(usbInterface.interfaceClass)

            log("$i:")
            log("$classStr (${usbInterface.interfaceClass})")
            log("${usbInterface.interfaceSubclass}")
            log("${usbInterface.interfaceProtocol}")
            log("${usbInterface.endpointCount}")

            val outEndpoints = mutableListOf<Pair<Int, UsbEndpoint>>()
            val inEndpoints = mutableListOf<Pair<Int, UsbEndpoint>>()

            for (j in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(j)
                // Anything not USB_DIR_OUT is treated as IN for both the label and the sorting
                // below.
                val direction = if (endpoint.direction == UsbConstants.USB_DIR_OUT) "OUT" else ""
                val typeStr = when (endpoint.type) {
                    UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
                    UsbConstants.USB_ENDPOINT_XFER_INT -> "INT "
                    UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISO "
                    UsbConstants.USB_ENDPOINT_XFER_CONTROL -> ""
                    else -> "????"
                }

                log("$j: $typeStr $direction${endpoint.maxPacketSize}${String.format("", endpoint.address)}")

                // The Int stored with each endpoint is j, its position in the interface;
                // initPrinter logs it as the endpoint number.
                if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                    outEndpoints.add(Pair(j, endpoint))
                } else {
                    inEndpoints.add(Pair(j, endpoint))
                }
            }

            // interfaceIndex is the loop position i, which is the value later logs show as the
            // interface number.
            result.add(InterfaceEndpointInfo(i, usbInterface, usbInterface.interfaceClass, outEndpoints, inEndpoints))
        }

        return result
    }

    /**
     * Maps USB interface class codes to labels for the log; a code not listed falls back to "Class
     * N", for example 17 gives "Class 17".
     */
    private fun getInterfaceClassString(classCode: Int): String {
        return when (classCode) {
            0 -> "Device"
            1 -> "Audio"
            2 -> "Communications"
            3 -> ""
            7 -> "Printer"
            8 -> "Mass Storage"
            9 -> ""
            10 -> ""
            224 -> "Wireless"
            255 -> "Vendor Specific"
            else -> "Class $classCode"
        }
    }

    /**
     * 对每个接口的所有 OUT 端点依次发送测试命令和测试打印
     */
    private fun initPrinter() {
        // initPrinter works through every non-hub interface that has OUT endpoints and sends each
        // of its OUT endpoints the same series of steps in turn.
        CoroutineScope(Dispatchers.IO).launch {
            log("")
            val printerDevice = findPrinterDevice()
            if (printerDevice == null) {
                log("\u274c 未找到打印机 (2D37:2023)")
                return@launch
            }

            val interfaces = scanDeviceInterfaces(printerDevice)

            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            // openDevice returns null when the device cannot be opened; that case is logged and
            // the coroutine ends before any transfer.
            val connection = usbManager.openDevice(printerDevice)

            if (connection == null) {
                log("\u274c 无法打开USB连接")
                return@launch
            }

            try {
                for (info in interfaces) {
                    // Interfaces without OUT endpoints are skipped before the hub check, so a hub
                    // with no OUT endpoints is not logged.
                    if (info.outEndpoints.isEmpty()) continue

                    val intf = info.usbInterface
                    val classStr = getInterfaceClassString(info.interfaceClass)

                    // 跳过 Hub 类接口
                    if (info.interfaceClass == UsbConstants.USB_CLASS_HUB) {
                        log("")
                        continue
                    }

                    log("${info.interfaceIndex} ($classStr)")

                    // Passing true asks Android to detach a kernel driver that holds the
                    // interface; if the claim fails the interface is logged and skipped.
                    val claimed = connection.claimInterface(intf, true)
                    if (!claimed) {
                        log("")
                        continue
                    }
                    log("")

                    // 依次测试每个 OUT 端点
                    for ((epIndex, outEp) in info.outEndpoints) {
                        log("$epIndex:")
                        val typeStr = when (outEp.type) {
                            UsbConstants.USB_ENDPOINT_XFER_CONTROL -> ""
                            UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISO"
                            UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
                            UsbConstants.USB_ENDPOINT_XFER_INT -> "INT"
                            else -> "OTHER"
                        }
                        log(typeStr)
                        log(if (outEp.direction == UsbConstants.USB_DIR_OUT) "OUT" else "")
                        log("${outEp.maxPacketSize}")

                        log("")
                        val initCmd = byteArrayOf()
                        // bulkTransfer returns the number of bytes sent or a negative value on
                        // error or after the 3000 ms timeout.
                        val initResult = connection.bulkTransfer(outEp, initCmd, 2, 3000)
                        log("$initResult")
                        // delay suspends the coroutine, not a thread, and spaces out the writes to
                        // the device.
                        delay(500)

                        // ========== 策略2: 发送测试打印内容 ==========
                        log("\n  [策略2] 发送测试打印...")
                        // The current time plus two newlines, encoded as UTF-8; the full array
                        // length is passed so the whole text goes out in one transfer.
                        val testPrint = "${SimpleDateFormat("", Locale.getDefault()).format(Date())}\n\n"
                            .toByteArray(Charsets.UTF_8)

                        val printResult = connection.bulkTransfer(outEp, testPrint, testPrint.size, 3000)
                        log("$printResult")
                        delay(500)

                        log("")
                        val drawerCmd = byteArrayOf()
                        val drawerResult = connection.bulkTransfer(outEp, drawerCmd, 5, 3000)
                        log("$drawerResult")
                        log(drawerCmd.joinToString(" ") { String.format("", it) })
                        delay(500)

                        log("")
                        val statusCmd = byteArrayOf()
                        val statusResult = connection.bulkTransfer(outEp, statusCmd, 3, 3000)
                        log("$statusResult")

                        // 检查是否成功
                        if (initResult >= 0 || printResult >= 0 || drawerResult >= 0) {
                            log("\n  \u2705 端点通信成功!")
                        }
                    }

                    // Reached only if every transfer for this interface returned without throwing;
                    // after an exception the finally block closes the connection instead.
                    connection.releaseInterface(intf)
                }

                log("\n\ud83d\udca1 请检查打印机是否打印了测试内容")
                log("\ud83d\udca1 请观察钱箱是否打开\n")

            } catch (e: Exception) {
                log("${e.message}")
                e.printStackTrace()
            } finally {
                // Runs on every path after openDevice succeeds, including errors; exceptions from
                // close are swallowed so they cannot hide the logged error.
                try {
                    connection.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * 自动测试各种钱箱命令
     */
    private fun autoTestDrawerCommands() {
        // autoTestDrawerCommands sends every drawerCommands entry to the first OUT endpoint that
        // accepts it and counts how many were accepted.
        CoroutineScope(Dispatchers.IO).launch {
            log("\n=== 自动测试钱箱命令 ===")
            log("请确保有人在钱箱旁边观察！\n")

            val printerDevice = findPrinterDevice()
            if (printerDevice == null) {
                log("\u274c 未找到打印机 (2D37:2023)")
                return@launch
            }

            val interfaces = scanDeviceInterfaces(printerDevice)

            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            val connection = usbManager.openDevice(printerDevice)

            if (connection == null) {
                log("\u274c 无法打开USB连接")
                return@launch
            }

            try {
                // 收集打印机类接口的 BULK/INT OUT 端点
                val targets = mutableListOf<Pair<InterfaceEndpointInfo, UsbEndpoint>>()

                for (info in interfaces) {
                    // First pass keeps only printer-class interfaces, and only BULK or INT OUT
                    // endpoints on them.
                    if (info.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                        for ((_, ep) in info.outEndpoints) {
                            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK ||
                                ep.type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                targets.add(Pair(info, ep))
                            }
                        }
                    }
                }

                // 如果没找到，使用除 Hub 以外所有接口的 OUT 端点
                if (targets.isEmpty()) {
                    // The fallback keeps every OUT endpoint on any non-hub interface, with no
                    // filter on transfer type.
                    for (info in interfaces) {
                        if (info.interfaceClass != UsbConstants.USB_CLASS_HUB) {
                            for ((_, ep) in info.outEndpoints) {
                                targets.add(Pair(info, ep))
                            }
                        }
                    }
                }

                if (targets.isEmpty()) {
                    log("\u274c 未找到可用的OUT端点")
                    // Returning from inside try still runs the finally block, so the connection is
                    // closed.
                    return@launch
                }

                log("${targets.size}")
                var successCount = 0
                var testCount = 0

                // Commands are sent in list order, and testCount rises once per entry, so it ends
                // at 18 for this list.
                for ((cmdName, cmdBytes) in drawerCommands) {
                    testCount++
                    val hexStr = cmdBytes.joinToString(" ") { String.format("", it) }

                    log("[$testCount] $cmdName")
                    log(hexStr)

                    // 依次尝试各端点，直到有一个发送成功
                    var sent = false

                    // Endpoints are tried in order until one accepts. Example: with targets A and
                    // B, A returns -1, so the interface is released, there is a 300 ms delay, then
                    // B returns a non-negative count and the loop breaks with sent set.
                    for ((info, endpoint) in targets) {
                        try {
                            // A failed claim uses continue, which also skips the 300 ms delay
                            // before the next target.
                            if (!connection.claimInterface(info.usbInterface, true)) continue

                            val sentBytes = connection.bulkTransfer(endpoint, cmdBytes, cmdBytes.size, 3000)
                            log("${info.interfaceIndex}${endpoint.address}$sentBytes")
                            if (sentBytes >= 0) {
                                sent = true
                            }

                            // The interface is released before the break, so no interface stays
                            // claimed between commands.
                            connection.releaseInterface(info.usbInterface)
                            if (sent) break
                        } catch (e: Exception) {
                            log("${e.message}")
                        }
                        delay(300)
                    }

                    if (sent) {
                        successCount++
                        log("    \u2705 命令发送成功!")
                    } else {
                        log("    \u274c 命令发送失败")
                    }

                    // Fixed 800 ms gap after each command, whether it was sent or not, before the
                    // next one is tried.
                    delay(800)  // 每条命令间隔800ms
                    log("")
                }

                log("========================================")
                log("")
                log("$testCount")
                // successCount counts commands that some endpoint accepted over USB; whether the
                // drawer opened can only be checked by watching it.
                log("$successCount")
                log("========================================")
                log("\n请告诉钱箱是否打开!")

            } catch (e: Exception) {
                log("${e.message}")
                e.printStackTrace()
            } finally {
                try {
                    connection.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun runCommand(cmd: String): String {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("", "", cmd))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val output = reader.readText()
            process.waitFor(2, TimeUnit.SECONDS)
            output
        } catch (e: Exception) {
            "Error: ${e.message}"
        }
    }
}
