/*
 * Builds ESC/POS byte streams for receipts, cash-drawer slips and test pages, and sends them to a
 * thermal printer over USB or a TCP socket. Construction looks up the UsbManager and starts a
 * background scan for a receipt printer. Each later print rescans through UsbCommunicationUtils,
 * checks or requests permission, and hands the whole stream to one write call. printReceipt tries
 * USB first, then the configured network printer, saves the bytes to the cache directory and
 * reports the outcome on the main thread. All work runs in one IO coroutine scope, the socket and
 * its stream stay open between network prints, and release cancels the scope and closes them.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receipt Printer Service - ESC/POS Thermal Printer
 * Supports: USB and network connection types
 * Auto-detects USB printer on initialization and handles permission
 */
class ReceiptPrinterService(internal val context: Context, internal val config: PrinterConfig) {
    internal val TAG = "ReceiptPrinter"

    // Coroutine scope for async operations
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Connection related
    private var usbManager: UsbManager? = null
    /**
     * Output stream of the open network socket. It is null until the first network send, and again
     * after a send error or release, which is how sendViaNetwork knows it must reconnect.
     */
    internal var outputStream: OutputStream? = null
    /**
     * Socket kept open across network prints so each receipt reuses the same connection; it is
     * closed and cleared together with outputStream.
     */
    private var socket: Socket? = null

    /**
     * ESC and GS are the prefix bytes that start ESC/POS commands; the alignment values below are
     * the parameter printLine writes after ESC 'a'.
     */
    companion object {
        // ESC/POS Commands
        const val ESC: Byte = 0x1B
        const val GS: Byte = 0x1D

        // Text alignment
        const val ALIGN_LEFT = 0
        const val ALIGN_CENTER = 1
        const val ALIGN_RIGHT = 2

        // Font sizes
        const val FONT_NORMAL = 0x00
        /**
         * printLine compares fontSize only against FONT_LARGE, so any other value, not just
         * FONT_NORMAL, takes the normal-size branch.
         */
        const val FONT_LARGE = 0x11

        // Encoding options
        const val ENCODING_GBK = "GBK"
        const val ENCODING_GB2312 = ""
        /**
         * currentEncoding below lives in the companion object, so setEncoding on any instance
         * changes the charset used by every ReceiptPrinterService in the process;
         * availableEncodings pairs each charset name with its display label.
         */
        const val ENCODING_UTF8 = "UTF-8"

        // Current encoding setting
        var currentEncoding: String = ENCODING_GBK

        // Available encoding options
        val availableEncodings: List<Pair<String, String>> = listOf(
            ENCODING_GBK to "GBK (中文打印机推荐)",
            ENCODING_GB2312 to "",
            ENCODING_UTF8 to ""
        )

        // Cash drawer kick command (ESC/POS)
        val CASH_DRAWER_CMD = byteArrayOf()

        // Cash drawer command for the bundled print stream
        val BUNDLED_CASH_DRAWER_CMD = byteArrayOf()

        // Zero-payment blank receipt used to trigger the cash drawer
        val CASH_DRAWER_ZERO_BLANK = byteArrayOf()
    }

    init {
        // The safe cast yields null when the service is not a UsbManager. Detection is launched
        // rather than awaited, so detectedUsbDevice can still be null right after the constructor
        // returns.
        usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager

        // Auto-detect USB printer on initialization
        scope.launch {
            detectUsbDevice()
        }
    }

    // Set encoding for Chinese printers
    fun setEncoding(encoding: String) {
        // Takes effect at the next toBytes call on any instance. The name is not checked here; an
        // unusable one only shows up later as the UTF-8 fallback in toBytes.
        currentEncoding = encoding
        Log.i(TAG, "Printer encoding changed to: $encoding")
    }

    // Get current encoding
    fun getEncoding(): String = currentEncoding

    // Encode text to bytes using current encoding
    private fun toBytes(text: String): ByteArray {
        // Charset.forName throws for unknown or malformed names. Any exception switches only this
        // one string to UTF-8 and leaves currentEncoding unchanged, so the warning repeats for
        // every string encoded.
        return try {
            text.toByteArray(Charset.forName(currentEncoding))
        } catch (e: Exception) {
            Log.w(TAG, "Encoding $currentEncoding failed, falling back to UTF-8")
            text.toByteArray(Charsets.UTF_8)
        }
    }

    // Encode text to bytes with specific encoding
    private fun toBytes(text: String, encoding: String): ByteArray {
        // Same fallback as toBytes(text), but for an explicit charset name, and it leaves
        // currentEncoding untouched.
        return try {
            text.toByteArray(Charset.forName(encoding))
        } catch (e: Exception) {
            Log.w(TAG, "Encoding $encoding failed, falling back to UTF-8")
            text.toByteArray(Charsets.UTF_8)
        }
    }

    // Track detected USB device
    internal var detectedUsbDevice: UsbDevice? = null

    // Get USB device path for display
    private var _usbDevicePath: String? = null
    /**
     * Holds the deviceName of the last device found by detectUsbDevice; it stays null until a
     * device is found and is not cleared by a later scan that finds nothing.
     */
    fun getUsbDevicePath(): String? = _usbDevicePath


    /**
     * Detect USB receipt printer
     * Uses UsbCommunicationUtils.findReceiptPrinterDevice() for all filtering
     */
    private suspend fun detectUsbDevice() {
        withContext(Dispatchers.IO) {
            Log.d(TAG, "Detecting USB printer...")
            Log.d(TAG, "")

            // Records a found device and asks for permission. The permission result is only logged
            // and does not change detectedUsbDevice, so a device without permission still counts
            // as detected. When nothing matches, the earlier detectedUsbDevice and _usbDevicePath
            // are left as they were.
            val device = UsbCommunicationUtils.findReceiptPrinterDevice(context)
            if (device != null) {
                detectedUsbDevice = device
                _usbDevicePath = device.deviceName
                Log.i(TAG, "USB printer detected: ${device.productName ?: "Unknown"}, ${UsbCommunicationUtils.formatDeviceInfo(device)}")

                // Request permission with wait
                val granted = UsbCommunicationUtils.requestPermissionWithWait(context, device)
                if (granted) {
                    Log.i(TAG, "USB permission granted")
                } else {
                    Log.w(TAG, "USB permission not granted - user may need to allow in settings")
                }
            } else {
                Log.w(TAG, "No USB printer detected matching: ${config.printerName}")
            }
        }
    }

    // Re-detect USB device (for manual refresh)
    fun reDetectDevice(callback: (Boolean, String) -> Unit) {
        // Runs a full scan, then answers on the main thread. Because a scan that finds nothing
        // leaves detectedUsbDevice unchanged, a device found earlier still gives a true result.
        scope.launch {
            detectUsbDevice()
            withContext(Dispatchers.Main) {
                if (detectedUsbDevice != null) {
                    callback(true, "已检测到打印机: ${detectedUsbDevice?.productName}")
                } else {
                    callback(false, "未找到USB打印机")
                }
            }
        }
    }

    /**
     * Reports whether a connection is ready. NONE and BLUETOOTH give false, NETWORK opens the
     * socket, and USB only checks that a device was detected, without opening it or checking
     * permission. Exceptions such as a refused socket connection become false.
     */
    private fun connect(): Boolean {
        if (config.connectionType == ConnectionType.NONE) {
            Log.w(TAG, "Printer not configured")
            return false
        }

        return try {
            val success = when (config.connectionType) {
                ConnectionType.NETWORK -> {
                    connectNetwork()
                }
                ConnectionType.USB -> {
                    detectedUsbDevice != null
                }
                ConnectionType.BLUETOOTH -> {
                    Log.w(TAG, "Bluetooth printer not implemented")
                    false
                }
                else -> false
            }
            success
        } catch (e: Exception) {
            Log.e(TAG, "Connection failed: ${e.message}")
            false
        }
    }

    /**
     * Opens a new socket to config.ipAddress and config.port. The Socket constructor blocks until
     * connected and throws on failure, so this either returns true or throws, and callers must
     * catch.
     */
    private fun connectNetwork(): Boolean {
        val address = config.ipAddress
        val port = config.port

        Log.d(TAG, "Connecting to network printer: $address:$port")

        socket = Socket(address, port)
        outputStream = socket?.getOutputStream()

        Log.i(TAG, "Network printer connected")
        return true
    }

    /**
     * Generates the byte stream once and reuses it for every attempt. The order is USB, then the
     * network printer when the type is NETWORK and an IP is set, then stop if not in network mode,
     * otherwise USB once more. Any exception inside the chain ends it and counts as failure.
     */
    fun printReceipt(order: ReceiptOrder, openDrawer: Boolean = false, callback: (Boolean, String) -> Unit) {
        scope.launch {
            // Build complete print command stream with optional cash drawer trigger
            val commands = generateReceiptCommands(order, openDrawer)
            AppLogCollector.i(TAG, "[小票] 开始打印小票，命令字节数=${commands.size}, openDrawer=$openDrawer" + "" + order.items.size)
            val success = runCatching {
                // Try USB first
                if (sendViaUsb(commands)) {
                    Log.i(TAG, "Print via USB success")
                    return@runCatching true
                }
                // Then try network if configured
                if (config.connectionType == ConnectionType.NETWORK && config.ipAddress.isNotEmpty()) {
                    Log.d(TAG, "USB failed, trying network: ${config.ipAddress}:${config.port}")
                    if (sendViaNetwork(commands)) {
                        Log.i(TAG, "Print via network success")
                        return@runCatching true
                    }
                }
                // Not in network mode: nothing else to try
                if (config.connectionType != ConnectionType.NETWORK) {
                    return@runCatching false
                }
                // Network mode - try USB as last resort
                Log.d(TAG, "Network mode configured but trying USB first...")
                // Reached only in NETWORK mode, after USB and the network send both failed or when
                // the IP is empty; it repeats the same USB attempt, which rescans the devices.
                if (sendViaUsb(commands)) {
                    Log.i(TAG, "USB print success (fallback from network config)")
                    true
                } else {
                    false
                }
            }.getOrElse { e ->
                Log.e(TAG, "Print error: ${e.message}")
                false
            }

            // Saving and the callback run on the main thread. The file prefix records success or
            // failure, and save problems are only logged, so the callback always runs.
            withContext(Dispatchers.Main) {
                if (success) {
                    // Save commands to file for debugging/manual retry
                    saveToFile(commands, "receipt")
                    callback(true, "打印成功")
                } else {
                    // Save commands to file even on failure
                    saveToFile(commands, "receipt_failed")
                    // The failure text lists every attached USB device, marked by whether
                    // isBuiltinReceiptPrinter accepts it, so the user can see why no printer was
                    // picked.
                    val errorDetail = buildString {
                        append("打印失败")
                        append("\n=== USB检测详情 ===")
                        val usbDevices = UsbCommunicationUtils.getAllDevices(context)
                        if (usbDevices.isEmpty()) {
                            append("\n未检测到任何USB设备")
                        } else {
                            append("\n已连接USB设备:")
                            for ((_, device) in usbDevices) {
                                val isPrinter = UsbCommunicationUtils.isBuiltinReceiptPrinter(device)
                                append("\n${if (isPrinter) "🖨️" else "📱"} ${device.productName ?: "Unknown"} ${UsbCommunicationUtils.formatDeviceInfo(device)}")
                            }
                        }
                        append("\n🖨️=识别为打印机  📱=普通设备")
                    }
                    callback(false, errorDetail)
                }
            }
        }
    }

    /**
     * Scans for the printer again on every call instead of trusting detectedUsbDevice, then
     * refreshes that field with the result. It returns false, without trying any other device,
     * when no receipt printer matches or permission is refused. Otherwise the result is the
     * success flag from UsbCommunicationUtils.writeToDevice.
     */
    internal suspend fun sendViaUsb(data: ByteArray): Boolean = withContext(Dispatchers.IO) {
        Log.d(TAG, "=== USB Print Attempt ===")
        Log.d(TAG, "Looking for printer: ${config.printerName.ifEmpty { "any available printer" }}")
        Log.d(TAG, "")

        // Find the best matching target device
        val device = UsbCommunicationUtils.findReceiptPrinterDevice(context)
        val vendorInfo = if (device != null) "" + String.format("", device.vendorId) else ""
        AppLogCollector.i(TAG, "[小票] 设备查找结果: ${device?.productName ?: "null"}$vendorInfo")
        if (device == null) {
            Log.e(TAG, "==============================================")
            Log.e(TAG, "=== NO SUITABLE RECEIPT PRINTER FOUND! ===")
            Log.e(TAG, "==============================================")
            // All attached devices are logged so a mismatch between the printer filter and the
            // connected hardware can be diagnosed.
            val allDevices = UsbCommunicationUtils.getAllDevices(context)
            allDevices.forEach { (name, d) ->
                Log.e(TAG, "  - $name | ${d.productName}" + "" + String.format("", d.vendorId) + " | PID=0x" + String.format("", d.productId))
            }
            Log.e(TAG, "")
            Log.e(TAG, "⚠️ 没有找到匹配的小票打印机，且不会 fallback 到其他设备")
            Log.e(TAG, "")
            Log.e(TAG, "==============================================")
            AppLogCollector.e(TAG, "[小票] 未找到小票打印机！当前USB设备: ${allDevices.map { (it.value.productName ?: "?") + "" + String.format("", it.value.vendorId) + "" + String.format("", it.value.productId) + ")" }.joinToString(", ")}")
            return@withContext false
        }
        detectedUsbDevice = device
        Log.i(TAG, "Using device: ${device.deviceName}")
        Log.i(TAG, "Device name: ${device.productName ?: "Unknown"}")
        Log.i(TAG, "Manufacturer: ${device.manufacturerName ?: "Unknown"}")
        Log.d(TAG, "Device info: VID=${String.format("", device.vendorId)}, PID=${String.format("", device.productId)}, Interfaces=${device.interfaceCount}")

        // Check or request permission
        if (usbManager!!.hasPermission(device)) {
            Log.d(TAG, "USB permission already granted")
        } else {
            Log.d(TAG, "Requesting USB permission...")
            // Permission is requested only when missing, and the write is attempted only after it
            // is granted.
            val granted = UsbCommunicationUtils.requestPermissionWithWait(context, device)
            if (!granted) {
                Log.e(TAG, "USB permission denied")
                AppLogCollector.e(TAG, "[小票] USB权限被拒绝: ${device.productName}")
                return@withContext false
            }
            Log.d(TAG, "USB permission granted")
        }

        // Use unified write method
        val result = UsbCommunicationUtils.writeToDevice(context, device, data)
        if (result.success) {
            Log.i(TAG, "USB write successful: ${result.bytesWritten} bytes, method: ${result.message}")
            AppLogCollector.i(TAG, "[小票] USB写入成功: ${result.bytesWritten}" + "" + device.productName + "" + result.message)
        } else {
            Log.e(TAG, "USB write failed: ${result.message}")
            AppLogCollector.e(TAG, "[小票] USB写入失败: ${result.message}" + "" + device.productName)
        }
        result.success
    }

    /**
     * Matches case-insensitively when config.printerName occurs in the product or manufacturer
     * name; an empty printerName matches every device. For example, printerName "POS" matches a
     * product named "Thermal pos-80".
     */
    private fun isDeviceMatchConfig(device: UsbDevice): Boolean {
        if (config.printerName.isEmpty()) return true
        val nameLower = config.printerName.lowercase()
        val productName = device.productName?.lowercase() ?: ""
        val manufacturerName = device.manufacturerName?.lowercase() ?: ""
        return productName.contains(nameLower) || manufacturerName.contains(nameLower)
    }

    /**
     * Reuses an open stream when there is one, otherwise it connects first. On any connect, write
     * or flush failure the socket is closed and both fields are cleared, so the next call starts a
     * fresh connection instead of writing to a dead one.
     */
    internal fun sendViaNetwork(data: ByteArray): Boolean {
        return try {
            if (outputStream != null) {
                outputStream?.write(data)
                outputStream?.flush()
            } else {
                // Not connected yet: connect first
                if (!connectNetwork()) return false
                outputStream?.write(data) ?: return false
                outputStream?.flush()
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Network send error: ${e.message}")
            // Drop the broken connection so the next print connects again
            try { socket?.close() } catch (_: Exception) {}
            outputStream = null
            socket = null
            false
        }
    }

    /**
     * Opens the drawer by printing the slip from buildMiniReceiptWithDrawer over USB only; the
     * network printer is never tried here, whatever the connection type.
     */
    fun openCashDrawer(callback: (Boolean, String) -> Unit) {
        scope.launch {
            val success = withContext(Dispatchers.IO) {
                sendViaUsb(buildMiniReceiptWithDrawer())
            }
            withContext(Dispatchers.Main) {
                if (success) {
                    callback(true, "钱箱已打开")
                } else {
                    callback(false, "钱箱打开失败 - 请检查钱箱是否连接电源")
                }
            }
        }
    }

    /**
     * Build a minimal receipt print stream used to open the cash drawer.
     */
    internal fun buildMiniReceiptWithDrawer(): ByteArray {
        // The slip is encoded with the current encoding, stamped with the local time at build
        // time, and padded with five more writes before the closing command bytes.
        val baos = ByteArrayOutputStream()
        baos.writeBytes(byteArrayOf())
        baos.writeBytes(byteArrayOf())
        baos.writeBytes(byteArrayOf())
        baos.writeBytes(toBytes(""))
        baos.writeBytes(byteArrayOf())
        baos.writeBytes(toBytes(""))
        baos.writeBytes(byteArrayOf())
        val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        baos.writeBytes(toBytes("" + timeFmt.format(Date()) + "\n"))
        baos.writeBytes(toBytes(""))
        // Pad with blank lines
        for (i in 0 until 5) {
            baos.writeBytes(toBytes(""))
        }
        baos.writeBytes(byteArrayOf())
        baos.writeBytes(byteArrayOf())
        return baos.toByteArray()
    }

    fun printTestPage(callback: (Boolean, String) -> Unit) {
        // Test order with two lines whose subtotals, 20.0 and 15.5, add up to the subtotal, final
        // amount and single payment of 35.5. The order number is TEST followed by the clock in
        // milliseconds modulo 100000, without zero padding, so a clock ending in 00042 gives
        // TEST42.
        val testOrder = ReceiptOrder(
            storeName = "",
            storeAddress = "",
            orderNo = "TEST${System.currentTimeMillis() % 100000}",
            cashierName = "",
            registerNo = "01",
            items = listOf(
                ReceiptItem("", 2, 0.0, 10.0, 20.0),
                ReceiptItem("", 1, 0.0, 15.5, 15.5)
            ),
            subtotal = 35.5,
            finalAmount = 35.5,
            payments = listOf(PaymentInfo("", 35.5))
        )
        // Goes through the normal receipt path, so it follows the same USB-then-network order and
        // never opens the drawer.
        printReceipt(testOrder, false, callback)
    }

    /**
     * Assembles the receipt in this order: initial commands, store header, order details, item
     * rows, totals, final amount, payments, change, member block, optional QR code, footer,
     * optional drawer kick, then feed and finish. The date is taken when the stream is built, not
     * from the order.
     */
    private fun generateReceiptCommands(order: ReceiptOrder, openDrawer: Boolean = false): ByteArray {
        val baos = ByteArrayOutputStream()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

        baos.write(byteArrayOf())
        baos.write(byteArrayOf())
        baos.write(byteArrayOf())

        // Store header - center, large font
        printLine(baos, order.storeName, ALIGN_CENTER, FONT_LARGE)
        printLine(baos, "================================", ALIGN_CENTER, FONT_NORMAL)

        // Order info
        printLine(baos, "" + order.orderNo, ALIGN_LEFT, FONT_NORMAL)
        printLine(baos, "" + order.cashierName, ALIGN_LEFT, FONT_NORMAL)
        printLine(baos, "" + order.registerNo, ALIGN_LEFT, FONT_NORMAL)
        printLine(baos, "" + sdf.format(Date()), ALIGN_LEFT, FONT_NORMAL)
        baos.write(byteArrayOf())
        baos.write(toBytes("--------------------------------"))
        baos.write(10)

        // Items
        order.items.forEach { item ->
            val name = if (item.name.length > 12) item.name.substring(0, 12) else item.name
            // Each item gives one row built from its name, its quantity and its subtotal, ending
            // in a line feed byte (10). A name longer than 12 characters has already been cut to
            // its first 12, so a 15-character name keeps characters 0 to 11.
            val line = String.format("", name, "" + item.quantity, String.format("", item.subtotal))
            baos.write(toBytes(line))
            baos.write(10)
            // The weight and unit-price row appears only for items with a positive weight.
            if (item.weight > 0) {
                val weightLine = String.format("", item.weight, item.price)
                baos.write(toBytes(weightLine))
                baos.write(10)
            }
        }

        // Totals
        baos.write(toBytes("--------------------------------"))
        baos.write(10)
        printLine(baos, String.format("", "", String.format("", order.subtotal)), ALIGN_LEFT, FONT_NORMAL)

        // Each deduction row appears only when its amount is positive and is printed with a
        // leading minus sign; zero or negative amounts are left off the receipt.
        if (order.discountAmount > 0) {
            printLine(baos, String.format("", "", "-" + String.format("", order.discountAmount)), ALIGN_LEFT, FONT_NORMAL)
        }
        if (order.memberDiscount > 0) {
            printLine(baos, String.format("", "", "-" + String.format("", order.memberDiscount)), ALIGN_LEFT, FONT_NORMAL)
        }
        if (order.couponDiscount > 0) {
            printLine(baos, String.format("", "", "-" + String.format("", order.couponDiscount)), ALIGN_LEFT, FONT_NORMAL)
        }
        if (order.roundingAmount > 0) {
            printLine(baos, String.format("", "", "-" + String.format("", order.roundingAmount)), ALIGN_LEFT, FONT_NORMAL)
        }

        // Final amount - large font
        baos.write(10)
        printLine(baos, "================================", ALIGN_CENTER, FONT_NORMAL)
        printLine(baos, String.format("", "", String.format("", order.finalAmount)), ALIGN_LEFT, FONT_LARGE)
        printLine(baos, "================================", ALIGN_CENTER, FONT_NORMAL)

        // Payment info
        if (order.payments.isNotEmpty()) {
            baos.write(10)
            baos.write(toBytes(""))
            baos.write(10)
            order.payments.forEach { payment ->
                val line = String.format("", payment.method + ":", String.format("", payment.amount))
                printLine(baos, line, ALIGN_LEFT, FONT_NORMAL)
            }
        }

        // Change and change-to-balance rows follow the same rule and appear only when positive.
        if (order.changeAmount > 0) {
            printLine(baos, String.format("", "", String.format("", order.changeAmount)), ALIGN_LEFT, FONT_NORMAL)
        }
        if (order.changeToBalance > 0) {
            printLine(baos, String.format("", "", String.format("", order.changeToBalance)), ALIGN_LEFT, FONT_NORMAL)
        }

        // Member info
        if (order.memberName.isNotEmpty()) {
            baos.write(10)
            printLine(baos, "" + order.memberName, ALIGN_LEFT, FONT_NORMAL)
            printLine(baos, "" + order.memberCard, ALIGN_LEFT, FONT_NORMAL)
            // Inside the member block, which needs a non-empty memberName, points and balance
            // appear only when positive, while the card line is always printed.
            if (order.memberPoints > 0) {
                printLine(baos, "" + order.memberPoints, ALIGN_LEFT, FONT_NORMAL)
            }
            if (order.memberBalance > 0) {
                printLine(baos, "" + String.format("", order.memberBalance), ALIGN_LEFT, FONT_NORMAL)
            }
        }

        // QR Code (if present)
        if (order.qrCode.isNotEmpty()) {
            // For a non-empty qrCode, the GS ( k store command uses pL = length + 3 and pH = 0,
            // where the 3 covers the cn, fn and m bytes 0x31 0x50 0x30. A 20-character code gives
            // pL = 23. The length is counted in characters before toBytes encodes the data.
            baos.write(10)
            baos.write(10)
            baos.write(byteArrayOf())
            baos.write(byteArrayOf())
            baos.write(byteArrayOf())
            // Store QR code data (GS ( k)
            baos.write(byteArrayOf(GS, 0x28, 0x6B, (order.qrCode.length + 3).toByte(), 0x00, 0x31, 0x50, 0x30))
            baos.write(toBytes(order.qrCode))
            baos.write(byteArrayOf())
        }

        // Footer
        baos.write(10)
        baos.write(10)
        printLine(baos, "", ALIGN_CENTER, FONT_NORMAL)
        if (order.storeAddress.isNotBlank()) {
            printLine(baos, order.storeAddress, ALIGN_CENTER, FONT_NORMAL)
        }
        // The phone is trimmed first, so a value made only of spaces is treated as empty and
        // skipped.
        val phone = order.storePhone.trim()
        if (phone.isNotEmpty() && phone != "" && phone != "") {
            val phoneDisplay = if (phone.contains("") || phone.contains("")) phone else "" + phone
            printLine(baos, phoneDisplay, ALIGN_CENTER, FONT_NORMAL)
        }

        // Cash drawer command bundled in receipt print stream
        if (openDrawer) {
            baos.write(10)
            // The drawer kick is appended after the footer inside the same stream, so it reaches
            // the printer in the same write as the receipt rather than as a separate job.
            baos.write(CASH_DRAWER_CMD)
            Log.i(TAG, "Cash drawer command bundled in receipt print stream")
            AppLogCollector.i(TAG, "")
        }

        // Feed and finish
        baos.write(10)
        baos.write(10)
        baos.write(10)
        baos.write(byteArrayOf())

        return baos.toByteArray()
    }

    private fun printLine(baos: ByteArrayOutputStream, text: String, align: Int, fontSize: Int) {
        // Every line starts with ESC 'a' and its alignment value, so alignment never carries over
        // from the previous line.
        baos.write(byteArrayOf(ESC, 0x61, align.toByte()))
        if (fontSize == FONT_LARGE) {
            baos.write(byteArrayOf())
        } else {
            baos.write(byteArrayOf())
        }
        // Each line is encoded with the current encoding and ends with a line feed byte.
        baos.write(toBytes(text))
        baos.write(10)
    }

    /**
     * Save print commands to file for debugging/manual retry
     */
    internal fun saveToFile(commands: ByteArray, prefix: String) {
        try {
            // Files go to the app cache directory, named with the prefix and the current
            // milliseconds. Write failures are logged and swallowed, so they never change a print
            // result.
            val file = File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}.bin")
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { it.write(commands) }
            Log.i(TAG, "Commands saved to: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Save file error: ${e.message}")
        }
    }

    fun release() {
        // Cancelling the scope stops pending detection and print jobs, and any later launch on
        // this instance is cancelled at once, so the object cannot be reused after release.
        scope.cancel()
        try {
            outputStream?.close()
            socket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Release error: ${e.message}")
        }
        // The fields are cleared even when closing threw.
        outputStream = null
        socket = null
    }
}
