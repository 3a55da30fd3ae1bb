/*
 * A manual printer test screen. It connects to a label printer over USB bulk OUT or a TCP socket
 * and sends sample ESC/POS, CPCL and TSPL jobs. connect always tears down the previous link first,
 * and then sets either the USB connection and endpoint or the socket. send writes through
 * whichever one is set. Button handlers run on a Main-scoped coroutine, and I/O is switched to
 * Dispatchers.IO inside send, connect and testPrintSerial.
 */
package com.selvolix.weighingscale.test

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ScrollView
import com.selvolix.weighingscale.databinding.ActivityLabelPrinterTestBinding
import com.selvolix.weighingscale.service.NativeSerialPort
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 标签打印机测试Activity - USB/网络连接，逐个协议(ESC/POS、CPCL、TSPL)打印测试
 */
class LabelPrinterTestActivity : Activity() {

    private lateinit var binding: ActivityLabelPrinterTestBinding
    private lateinit var usbManager: UsbManager
    /**
     * The scope is cancelled in onDestroy after disconnect, which stops any pending test sends.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var usbDevices = listOf<UsbDevice>()
    private var usbConnection: UsbDeviceConnection? = null
    private var usbEndpoint: UsbEndpoint? = null
    private var socket: Socket? = null
    private var connectedName = ""
    /**
     * The vendor ID of the current connection. It is 0 for a network connection, and it is passed
     * to testPrintAll.
     */
    private var connectedVid = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLabelPrinterTestBinding.inflate(layoutInflater)
        setContentView(binding.root)
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager

        // The order of this list matters: connect treats position 1 as the network option.
        binding.connectionTypeSpinner.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("USB", "网络"))
        binding.portInput.setText("9100")
        binding.refreshUsbButton.setOnClickListener { refreshUsbDevices() }
        binding.scanUsbButton.setOnClickListener { refreshUsbDevices() }
        binding.connectButton.setOnClickListener { scope.launch { connect() } }
        binding.disconnectButton.setOnClickListener { disconnect() }
        binding.testTextButton.setOnClickListener { scope.launch { testPrintText() } }
        // Several buttons share a handler: the ESC/POS button runs the same text test, and the
        // T361U button runs the same TSPL test.
        binding.testESCPOSButton.setOnClickListener { scope.launch { testPrintText() } }
        binding.testReceiptButton.setOnClickListener { scope.launch { testPrintReceipt() } }
        binding.testBarcodeButton.setOnClickListener { scope.launch { testPrintBarcode() } }
        binding.testQrcodeButton.setOnClickListener { scope.launch { testPrintQRCode() } }
        binding.testLabelButton.setOnClickListener { scope.launch { testPrintXPrinterCPCL() } }
        binding.testTSPLButton.setOnClickListener { scope.launch { testPrintXPrinterTSPL() } }
        binding.testXprinterT361UButton.setOnClickListener { scope.launch { testPrintXPrinterTSPL() } }
        binding.testRawButton.setOnClickListener { scope.launch { send("RAW TEST 1234567890\n\n\n".toByteArray()) } }
        binding.testSerialButton.setOnClickListener { scope.launch { testPrintSerial() } }
        // The 80 test passes "80" as the name instead of the connected device's name.
        binding.testPrinter80Button.setOnClickListener { scope.launch { testPrintAll("80", connectedVid) } }
        binding.testAllButton.setOnClickListener { scope.launch { testPrintAll(connectedName, connectedVid) } }

        appendLog("标签打印机测试工具已启动")
        refreshUsbDevices()
    }

    override fun onDestroy() {
        disconnect()
        scope.cancel()
        super.onDestroy()
    }

    fun appendLog(message: String) {
        // Posted to the UI thread because send and testPrintSerial call this from IO threads. The
        // scroll is posted again so it runs after the new text is laid out.
        runOnUiThread {
            binding.testLogText.append(message + "\n")
            binding.scrollLog.post { binding.scrollLog.fullScroll(ScrollView.FOCUS_DOWN) }
        }
    }

    private fun refreshUsbDevices() {
        usbDevices = usbManager.deviceList.values.toList()
        // IDs are shown as 4-digit uppercase hex, so vendorId 4660 shows as "1234". The list order
        // matches usbDevices, which connect indexes by spinner position.
        val names = usbDevices.map { "${it.productName ?: it.deviceName} (%04X:%04X)".format(it.vendorId, it.productId) }
        binding.usbDeviceSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        appendLog("发现 ${usbDevices.size} 个USB设备")
        names.forEach { appendLog("  $it") }
    }

    private suspend fun connect() {
        // Closes any earlier USB or socket link, so only one transport is ever set.
        disconnect()
        if (binding.connectionTypeSpinner.selectedItemPosition == 1) {
            val ip = binding.ipInput.text.toString().trim()
            // A port that does not parse falls back to 9100. The connect timeout is 3000 ms.
            val port = binding.portInput.text.toString().toIntOrNull() ?: 9100
            appendLog("连接网络打印机 $ip:$port ...")
            socket = withContext(Dispatchers.IO) {
                try {
                    Socket().apply { connect(InetSocketAddress(ip, port), 3000) }
                } catch (e: Exception) {
                    appendLog("❌ 连接失败: ${e.message}")
                    null
                }
            }
            if (socket != null) setConnected("$ip:$port", 0)
            return
        }
        val device = usbDevices.getOrNull(binding.usbDeviceSpinner.selectedItemPosition)
        if (device == null) {
            appendLog("❌ 未选择USB设备")
            return
        }
        if (!usbManager.hasPermission(device)) {
            appendLog("❌ 没有USB权限，请先授权")
            // Requests permission with no callback intent and returns, so the user must press
            // connect again after granting it.
            usbManager.requestPermission(device, null)
            return
        }
        val connection = usbManager.openDevice(device)
        if (connection == null) {
            appendLog("❌ 无法打开USB设备")
            return
        }
        // Takes the first bulk OUT endpoint whose interface can be claimed. The force flag lets
        // the claim detach a kernel driver.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            for (j in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(j)
                if (usbEndpoint == null && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT && connection.claimInterface(iface, true)) {
                    usbEndpoint = ep
                }
            }
        }
        if (usbEndpoint == null) {
            appendLog("❌ 未找到BULK OUT端点")
            // The connection is closed here, because without an endpoint nothing can be sent over
            // it.
            connection.close()
            return
        }
        usbConnection = connection
        setConnected(device.productName ?: device.deviceName, device.vendorId)
    }

    private fun setConnected(name: String, vid: Int) {
        connectedName = name
        connectedVid = vid
        binding.statusText.text = "已连接: $name"
        appendLog("✅ 已连接: $name")
    }

    private fun disconnect() {
        usbConnection?.close()
        usbConnection = null
        usbEndpoint = null
        try { socket?.close() } catch (e: Exception) { }
        socket = null
        binding.statusText.text = "未连接"
    }

    /**
     * A USB link wins over a socket when both are set. bulkTransfer returns the bytes sent, or a
     * negative value on error or after the 3000 ms timeout.
     */
    private suspend fun send(data: ByteArray): Boolean = withContext(Dispatchers.IO) {
        val connection = usbConnection
        val endpoint = usbEndpoint
        val s = socket
        try {
            when {
                connection != null && endpoint != null -> {
                    // The whole payload goes in one bulk call, so a partial count is logged but
                    // still counts as success.
                    val sent = connection.bulkTransfer(endpoint, data, data.size, 3000)
                    appendLog(if (sent >= 0) "已发送 $sent 字节" else "❌ 发送失败")
                    sent >= 0
                }
                s != null -> {
                    s.getOutputStream().apply { write(data); flush() }
                    appendLog("已发送 ${data.size} 字节")
                    true
                }
                else -> {
                    appendLog("❌ 未连接打印机")
                    false
                }
            }
        } catch (e: Exception) {
            appendLog("❌ 发送失败: ${e.message}")
            false
        }
    }

    /**
     * Starts with a fixed 2-byte header, concatenates every part in order, and appends three
     * newlines to feed the paper.
     */
    private fun escPos(vararg parts: ByteArray): ByteArray =
        parts.fold(byteArrayOf(0x1B, 0x40)) { acc, b -> acc + b } + "\n\n\n".toByteArray()

    suspend fun testPrintText() {
        // The text is GBK-encoded so the printer's Chinese code page can render it.
        send(escPos("ESC/POS 文本测试\n标签打印机测试 1234567890\n".toByteArray(charset("GBK"))))
    }

    private suspend fun testPrintReceipt() {
        send(escPos(byteArrayOf(0x1B, 0x61, 1), "小票测试\n".toByteArray(charset("GBK")),
            byteArrayOf(0x1B, 0x61, 0), "商品A    1 x 10.00\n合计          10.00\n".toByteArray(charset("GBK"))))
    }

    suspend fun testPrintBarcode() {
        val code = "{B1234567890".toByteArray()
        // The last header byte is the payload length, which is 12 for "{B1234567890".
        send(escPos(byteArrayOf(0x1D, 0x48, 2, 0x1D, 0x68, 80, 0x1D, 0x6B, 73, code.size.toByte()), code))
    }

    suspend fun testPrintQRCode() {
        val data = "https://example.com/test".toByteArray()
        // The stored length is the data length plus 3, sent low byte then high byte. With 24 bytes
        // of data, len is 27, which is sent as 27, 0.
        val len = data.size + 3
        send(escPos(
            byteArrayOf(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6),
            byteArrayOf(0x1D, 0x28, 0x6B, (len % 256).toByte(), (len / 256).toByte(), 0x31, 0x50, 0x30), data,
            byteArrayOf(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30)
        ))
    }

    suspend fun testPrintXPrinterCPCL() {
        send(("! 0 200 200 240 1\r\nTEXT 4 0 30 30 CPCL TEST\r\n" +
            "BARCODE 128 1 1 50 30 110 1234567890\r\nFORM\r\nPRINT\r\n").toByteArray(charset("GBK")))
    }

    /**
     * Raw TSPL text for a 40×30 mm label, matching the label size LabelPrinterService produces.
     */
    suspend fun testPrintXPrinterTSPL() {
        send(("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nTEXT 20,20,\"3\",0,1,1,\"TSPL TEST\"\r\n" +
            "BARCODE 20,80,\"128\",60,1,0,2,2,\"1234567890\"\r\nPRINT 1\r\n").toByteArray(charset("GBK")))
    }

    /**
     * Opens a fixed device path at 9600 baud on IO, writes one ESC/POS job, and closes the port in
     * finally, even if open failed.
     */
    private suspend fun testPrintSerial() = withContext(Dispatchers.IO) {
        appendLog("串口测试: /dev/ttyS4")
        val port = NativeSerialPort("/dev/ttyS4", 9600)
        try {
            port.open()
            port.write(escPos("串口打印测试\n".toByteArray(charset("GBK"))))
            appendLog("已写入串口")
        } catch (e: Exception) {
            appendLog("❌ 串口写入失败: ${e.message}")
        } finally {
            port.close()
        }
    }
}
