/*
 * A device debug screen whose buttons connect and test the scale, receipt printer, cash drawer,
 * customer display and Alipay device. onCreate wires each section's buttons, then scans serial and
 * USB devices once. The printer, cash drawer and Alipay sections share one DeviceManager from
 * getInstance. The scale service is created on the first connect tap, reused afterwards, and
 * disconnected and unregistered in onDestroy. Every result goes to a time-stamped log through
 * log(), which posts to the UI thread, so callbacks on any thread can call it.
 */
package com.selvolix.weighingscale.ui.debug

import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selvolix.weighingscale.databinding.ActivityDebugBinding
import com.selvolix.weighingscale.service.AlipayService
import com.selvolix.weighingscale.service.ConnectionType
import com.selvolix.weighingscale.service.DeviceConfig
import com.selvolix.weighingscale.service.DeviceManager
import com.selvolix.weighingscale.service.PrinterConfig
import com.selvolix.weighingscale.service.PrinterType
import com.selvolix.weighingscale.service.ScaleCommunicationService
import com.selvolix.weighingscale.service.SerialConfig
import com.selvolix.weighingscale.service.SerialPortEnumerator
import com.selvolix.weighingscale.service.UsbDeviceHelper
import com.selvolix.weighingscale.test.CashDrawerDiagnosisActivity
import com.selvolix.weighingscale.test.CashDrawerPrinterTestActivity
import com.selvolix.weighingscale.test.CashDrawerSerialTestActivity
import com.selvolix.weighingscale.test.UsbDeviceDiagnosisActivity
import com.selvolix.weighingscale.ui.customerscreen.CustomerDisplayActivity
import com.selvolix.weighingscale.util.CashBoxController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 设备调试页：电子秤串口、小票打印机、钱箱、客显、支付宝设备的连接与测试，结果写入下方日志
 */
class DebugActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDebugBinding
    private lateinit var deviceManager: DeviceManager
    /**
     * Stays null until the first connect tap, so disconnecting before that does nothing.
     */
    private var scaleService: ScaleCommunicationService? = null
    /**
     * The format is used only inside runOnUiThread, so every call runs on the main thread.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDebugBinding.inflate(layoutInflater)
        setContentView(binding.root)
        deviceManager = DeviceManager.getInstance(this)

        setupScale()
        setupPrinter()
        setupCashDrawer()
        setupCustomerDisplay()
        setupAlipay()
        binding.btnClearLog.setOnClickListener { binding.tvLog.text = "" }
        binding.btnRefresh.setOnClickListener { refreshDevices() }
        // The initial scan fills both spinners and device lists when the screen opens.
        refreshDevices()
    }

    override fun onDestroy() {
        // The service is disconnected before it is unregistered; both calls are skipped when it
        // was never created.
        scaleService?.disconnect()
        scaleService?.unregister()
        super.onDestroy()
    }

    private fun log(msg: String) {
        // The timestamp is taken when the posted block runs, not when log is called.
        runOnUiThread { binding.tvLog.append("[${timeFormat.format(Date())}] $msg\n") }
    }

    /** 刷新串口与 USB 设备列表 */
    private fun refreshDevices() {
        val ports = SerialPortEnumerator.scanSerialPorts(this)
        binding.spPort.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, ports.map { it.path })
        val usb = UsbDeviceHelper.getAllDevices(this)
        // The device spinner shows only the first element of each USB pair.
        binding.spDevice.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, usb.map { it.first })
        // An empty list joins to empty text, so the "not found" fallback is shown.
        binding.tvDeviceList.text = ports.joinToString("\n") { SerialPortEnumerator.formatSerialPortInfo(it) }.ifEmpty { "未发现串口" }
        binding.tvUsbDevices.text = usb.joinToString("\n") { it.first }.ifEmpty { "未发现USB设备" }
        log("串口 ${ports.size} 个，USB设备 ${usb.size} 个")
    }

    // ===== 电子秤 =====
    private fun setupScale() {
        binding.rbNative.isChecked = true
        binding.btnConnect.setOnClickListener {
            // The elvis operator creates the service only once, so observeScale runs once and
            // repeated taps do not add duplicate collectors.
            val service = scaleService ?: ScaleCommunicationService(this).also { scaleService = it; observeScale(it) }
            log(if (service.connect()) "电子秤连接成功" else "电子秤连接失败")
        }
        binding.btnDisconnect.setOnClickListener {
            scaleService?.disconnect()
            log("电子秤已断开")
        }
        binding.btnScanUsbDevices.setOnClickListener { refreshDevices() }
    }

    private fun observeScale(service: ScaleCommunicationService) {
        // Both collectors run in lifecycleScope and are cancelled when the activity is destroyed.
        lifecycleScope.launch {
            service.connectionState.collect { binding.tvConnectionStatus.text = "状态: $it" }
        }
        lifecycleScope.launch {
            service.scaleData.collect {
                // Each update shows the weight, unit, stability and raw data of the latest
                // reading.
                binding.tvScaleData.text = "重量: ${it.weight} ${it.unit} ${if (it.isStable) "稳定" else "不稳定"}\n原始: ${it.rawData}"
            }
        }
    }

    // ===== 小票打印机 =====
    private fun setupPrinter() {
        binding.btnConnectPrinter.setOnClickListener {
            val ip = binding.etPrinterIp.text.toString().trim()
            // The port falls back to 9100 when blank or not a number. The IP is passed even if it
            // is blank.
            val port = binding.etPrinterPort.text.toString().toIntOrNull() ?: 9100
            initPrinter(PrinterConfig(PrinterType.ESCPOS, ConnectionType.NETWORK, ipAddress = ip, port = port))
        }
        binding.btnInitPrinter.setOnClickListener {
            val device = UsbDeviceHelper.findPrinter(this)
            // The USB config takes the vendor ID, product ID and device name from the printer that
            // was found.
            if (device == null) log("未找到USB打印机")
            else initPrinter(PrinterConfig(PrinterType.ESCPOS, ConnectionType.USB, device.vendorId, device.productId, device.deviceName))
        }
        binding.btnDisconnectPrinter.setOnClickListener {
            deviceManager.release()
            // The status text is set right after release() returns, without waiting for any
            // callback.
            binding.tvPrinterStatus.text = "打印机已断开"
            log("打印机已断开")
        }
        binding.btnScanUsbPrinters.setOnClickListener {
            val printer = UsbDeviceHelper.findPrinter(this)
            binding.tvUsbPrinterList.text = printer?.let { "${it.deviceName} VID=${it.vendorId} PID=${it.productId}" } ?: "未发现USB打印机"
        }
        // A single lambda serves both test buttons. Its parameter type is Any, so the clicked view
        // is ignored.
        val testPrint = { _: Any ->
            deviceManager.testPrinter { ok, msg ->
                log("打印测试: ${if (ok) "成功" else "失败"} $msg")
                // 无打印机时打印内容存到缓存目录，显示最新的一个
                cacheDir.listFiles()?.sortedWith(LastModifiedComparator())?.firstOrNull()?.let { log("最新打印输出: ${it.name}") }
            }
        }
        binding.btnTestReceipt.setOnClickListener(testPrint)
        binding.btnTestUsbPrinter.setOnClickListener(testPrint)
    }

    private fun initPrinter(config: PrinterConfig) {
        // The config holds only the receipt printer, so the other devices are not set up here.
        deviceManager.initializeDevices(DeviceConfig(receiptPrinter = config)) { ok, msg ->
            runOnUiThread { binding.tvPrinterStatus.text = if (ok) "打印机已连接" else "连接失败: $msg" }
            log("打印机初始化: $msg")
        }
    }

    // ===== 钱箱 =====
    private fun setupCashDrawer() {
        binding.btnTestCashDrawer.setOnClickListener {
            val port = binding.etCashDrawerPort.text.toString().trim()
            // The baud rate falls back to 9600 when blank or not a number.
            val baud = binding.etCashDrawerBaud.text.toString().toIntOrNull() ?: 9600
            // Serial setup runs only when a port is typed in.
            if (port.isNotEmpty()) {
                deviceManager.initializeDevices(DeviceConfig(cashDrawerSerialConfig = SerialConfig(port, baud))) { _, msg -> log("钱箱初始化: $msg") }
            }
            // openCashDrawer runs whether or not a port was typed in. It is called right after
            // initializeDevices starts and does not wait for that callback.
            deviceManager.openCashDrawer { ok, msg -> drawerResult(ok, msg) }
        }
        binding.btnCheckCashDrawer.setOnClickListener {
            // The diagnosis report replaces the drawer status text on the UI thread.
            CashBoxController.diagnose(this) { report -> runOnUiThread { binding.tvCashDrawerStatus.text = report } }
        }
        binding.btnOpenDrawerViaPrinter.setOnClickListener {
            CashBoxController.openViaUsbPrinter(this) { ok, msg -> drawerResult(ok, msg) }
        }
        binding.btnScanCashDrawer.setOnClickListener {
            CashBoxController.openCashBoxUniversal(this) { ok, msg -> drawerResult(ok, msg) }
        }
        binding.btnOpenDrawerDiagnosis.setOnClickListener { startActivity(Intent(this, CashDrawerDiagnosisActivity::class.java)) }
        binding.btnOpenDrawerPrinterTest.setOnClickListener { startActivity(Intent(this, CashDrawerPrinterTestActivity::class.java)) }
        binding.btnOpenDrawerSerialTest.setOnClickListener { startActivity(Intent(this, CashDrawerSerialTestActivity::class.java)) }
        binding.btnOpenUsbDiagnosis.setOnClickListener { startActivity(Intent(this, UsbDeviceDiagnosisActivity::class.java)) }
    }

    /**
     * Shared by all three drawer-opening paths, so each one reports its result the same way.
     */
    private fun drawerResult(ok: Boolean, msg: String) {
        runOnUiThread { binding.tvCashDrawerStatus.text = if (ok) "钱箱已打开" else "打开失败: $msg" }
        log("钱箱: $msg")
    }

    // ===== 客显 =====
    private fun setupCustomerDisplay() {
        binding.btnCheckCustomerDisplay.setOnClickListener {
            // DisplayManager lists the built-in display too, so a count above one means a
            // secondary screen is present.
            val displays = (getSystemService(DISPLAY_SERVICE) as DisplayManager).displays
            binding.tvCustomerDisplayStatus.text = displays.joinToString("\n") { "#${it.displayId} ${it.name}" }
            log(if (displays.size > 1) "检测到副屏" else "未检测到副屏")
        }
        binding.btnTestVFDScreen.setOnClickListener {
            // Only copies the text into the on-screen preview; nothing is sent to a device here.
            binding.tvCustomerDisplayPreview.text = binding.etVFDDisplay.text.toString()
        }
        binding.btnTestCustomerDisplay.setOnClickListener {
            val displays = (getSystemService(DISPLAY_SERVICE) as DisplayManager).displays
            // Launches the customer display on the last listed display.
            if (displays.size > 1) CustomerDisplayActivity.launchOnDisplay(this, displays.last().displayId)
            else log("未检测到副屏")
        }
        binding.btnClearCustomerDisplay.setOnClickListener { binding.tvCustomerDisplayPreview.text = "" }
    }

    // ===== 支付宝设备 =====
    private fun setupAlipay() {
        binding.btnDetectAlipay.setOnClickListener {
            // A new AlipayService is built on each tap. A null result shows "not detected".
            val info = AlipayService(this).detectDevice()
            binding.tvAlipayDeviceStatus.text = info?.let { "${it.name} VID=${it.vid} PID=${it.pid} ${if (it.connected) "已连接" else "未连接"}" } ?: "未检测到支付宝设备"
        }
        binding.btnTestAlipayPayment.setOnClickListener {
            // The amount falls back to 0.01 when blank or not a number. The order number joins
            // "TEST" with the current milliseconds, so taps in different milliseconds get
            // different numbers.
            val amount = binding.etAlipayAmount.text.toString().toDoubleOrNull() ?: 0.01
            deviceManager.initiateAlipayPayment(AlipayService.PaymentRequest(amount, "TEST${System.currentTimeMillis()}", "测试支付")) {
                // The result goes through log, which posts to the UI thread, so it can be called
                // from any thread.
                log(if (it.success) "支付成功 ${it.tradeNo}" else "支付失败 ${it.errorCode} ${it.errorMsg}")
            }
        }
    }
}
