/*
 * Owns one shared instance of each peripheral service (scanner, receipt printer, label printer,
 * cash drawer, Alipay device) and publishes each as a nullable StateFlow. Each flow stays null
 * until initializeDevices builds its service and returns to null after release. Callers use the
 * singleton: first initializeDevices, then the action methods. Each action method forwards to the
 * current service, or reports a not-initialized failure through the same callback. Barcode scans
 * pass from the scanner service to onBarcodeScanned. The cash drawer is opened through the receipt
 * printer when one exists, and directly otherwise.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DeviceManager(private val context: Context) {

    companion object {
        @Volatile
        private var instance: DeviceManager? = null

        fun getInstance(context: Context): DeviceManager =
            instance ?: synchronized(this) {
                instance ?: DeviceManager(context.applicationContext).also { instance = it }
            }
    }

    private val TAG = "DeviceManager"

    private val usbManager: UsbManager by lazy {
        context.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    private val _scannerService = MutableStateFlow<ScannerService?>(null)
    val scannerService: StateFlow<ScannerService?> = _scannerService.asStateFlow()

    private val _receiptPrinterService = MutableStateFlow<ReceiptPrinterService?>(null)
    val receiptPrinterService: StateFlow<ReceiptPrinterService?> = _receiptPrinterService.asStateFlow()

    private val _labelPrinterService = MutableStateFlow<LabelPrinterService?>(null)
    val labelPrinterService: StateFlow<LabelPrinterService?> = _labelPrinterService.asStateFlow()

    private val _cashDrawerService = MutableStateFlow<CashDrawerService?>(null)
    val cashDrawerService: StateFlow<CashDrawerService?> = _cashDrawerService.asStateFlow()

    private val _alipayService = MutableStateFlow<AlipayService?>(null)
    val alipayService: StateFlow<AlipayService?> = _alipayService.asStateFlow()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read at the moment each barcode arrives, so it can be set or replaced before or after
     * initializeDevices.
     */
    var onBarcodeScanned: ((String) -> Unit)? = null
    /**
     * Copied into the Alipay service during initializeDevices, so assigning it later does not
     * reach a service that is already built.
     */
    var onAlipayResult: ((AlipayService.PaymentResult) -> Unit)? = null

    /**
     * Each device is built in its own try block, so one failing constructor does not stop the
     * others. The callback's first argument is always true. Only scanner, receipt-printer and
     * label-printer failures are added to the message; cash drawer and Alipay failures are only
     * logged. Printers are built only when their config is non-null, while the scanner and cash
     * drawer are always built and receive their enabled flags.
     */
    fun initializeDevices(config: DeviceConfig, callback: (Boolean, String) -> Unit) {
        Log.d(TAG, "Initializing devices...")
        var errors = ""

        // Scanner
        try {
            _scannerService.value = ScannerService(context, config.scannerEnabled)
            // The lambda looks up onBarcodeScanned on each scan instead of capturing its current
            // value, which is what lets the callback be set later.
            _scannerService.value?.onBarcodeScanned = { barcode ->
                Log.d(TAG, "Scanner received barcode: $barcode")
                onBarcodeScanned?.invoke(barcode)
            }
            Log.d(TAG, "Scanner initialized: ${config.scannerEnabled}")
        } catch (e: Exception) {
            Log.e(TAG, "Scanner init error: ${e.message}")
            errors += "扫码枪初始化失败; "
        }

        // Receipt Printer
        try {
            if (config.receiptPrinter != null) {
                _receiptPrinterService.value = ReceiptPrinterService(context, config.receiptPrinter)
                Log.d(TAG, "Receipt printer initialized")
            } else {
                Log.d(TAG, "Receipt printer disabled")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Receipt printer init error: ${e.message}")
            errors += "小票打印机初始化失败; "
        }

        // Label Printer
        try {
            if (config.labelPrinter != null) {
                _labelPrinterService.value = LabelPrinterService(context, config.labelPrinter)
                Log.d(TAG, "Label printer initialized")
            } else {
                Log.d(TAG, "Label printer disabled")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Label printer init error: ${e.message}")
            errors += "价签打印机初始化失败; "
        }

        // Cash Drawer
        try {
            _cashDrawerService.value = CashDrawerService(context, config.cashDrawerEnabled, config.cashDrawerSerialConfig)
            Log.d(TAG, "Cash drawer initialized: ${config.cashDrawerEnabled}, serialConfig: ${config.cashDrawerSerialConfig}")
        } catch (e: Exception) {
            Log.e(TAG, "Cash drawer init error: ${e.message}")
        }

        // Alipay
        try {
            _alipayService.value = AlipayService(context)
            _alipayService.value?.onPaymentResult = onAlipayResult
            // detectDevice is used only for logging here; a missing device adds nothing to errors.
            val alipayInfo = _alipayService.value?.detectDevice()
            if (alipayInfo?.connected == true) {
                Log.d(TAG, "Alipay device connected: ${alipayInfo.name}")
            } else {
                Log.d(TAG, "Alipay device not detected or not connected")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Alipay service init error: ${e.message}")
        }

        // Example: a scanner failure plus a label printer failure gives both messages joined with
        // "; ".
        callback(true, if (errors.isEmpty()) "所有设备初始化成功" else errors)
    }

    /**
     * Builds a fresh snapshot on each call, in the order scanner, receipt printer, Alipay device.
     * The scanner is listed only when it has a connected scanner. The receipt printer is listed
     * whenever its service exists, with connected taken from its USB path. The Alipay entry
     * appears only when detectDevice returns non-null. Label printer and cash drawer are not
     * listed.
     */
    fun detectAllDevices(): List<DeviceInfo> {
        val devices = mutableListOf<DeviceInfo>()

        // Scanner
        _scannerService.value?.let {
            if (it.connectedScanner != null) {
                devices.add(DeviceInfo(
                    type = DeviceType.SCANNER,
                    name = it.connectedScanner!!.name,
                    connected = true
                ))
            }
        }

        // Receipt Printer state
        _receiptPrinterService.value?.let {
            devices.add(DeviceInfo(
                type = DeviceType.RECEIPT_PRINTER,
                name = "小票打印机",
                connected = it.getUsbDevicePath() != null
            ))
        }

        // Alipay device
        _alipayService.value?.let {
            val alipayInfo = it.detectDevice()
            alipayInfo?.let { info ->
                devices.add(DeviceInfo(
                    type = DeviceType.ALIPAY_DEVICE,
                    name = info.name,
                    connected = info.connected,
                    vid = info.vid,
                    pid = info.pid
                ))
            }
        }

        return devices
    }

    fun initiateAlipayPayment(
        request: AlipayService.PaymentRequest,
        callback: (AlipayService.PaymentResult) -> Unit
    ) {
        // With no Alipay service, the elvis branch reports a failed result with code E_NO_DEVICE,
        // so the caller's callback still runs.
        _alipayService.value?.initiatePayment(request, callback)
            ?: callback(AlipayService.PaymentResult(
                false, null, null, null, null, "E_NO_DEVICE",
                "支付宝设备未初始化"
            ))
    }

    /**
     * 打开钱箱
     * 优先通过小票打印机打开（失败时重试一次），无打印机时使用钱箱直连
     *
     * @param callback 回调，参数为(成功与否, 错误/状态消息)
     */
    fun openCashDrawer(callback: (Boolean, String) -> Unit) {
        val printer = _receiptPrinterService.value
        val drawer = _cashDrawerService.value

        // Whether a printer service exists decides the route. If both printer attempts fail, the
        // direct cash drawer is not tried, and the failure message carries both printer messages.
        if (printer != null) {
            printer.openCashDrawer { ok, msg1 ->
                if (ok) {
                    callback(true, "钱箱已打开 [打印机: $msg1]")
                } else {
                    AppLogCollector.w(TAG, "[钱箱] 打印机通道首次失败，重试一次（重选设备）")
                    printer.openCashDrawer { ok2, msg2 ->
                        if (ok2) {
                            callback(true, "钱箱已打开 [打印机重试: $msg2]")
                        } else {
                            AppLogCollector.w(TAG, "[钱箱] 打印机通道失败: $msg1 / $msg2")
                            callback(false, "钱箱打开失败：小票打印机写入失败（$msg1 / $msg2）")
                        }
                    }
                }
            }
        } else if (drawer != null) {
            drawer.openDrawer { ok, method ->
                callback(ok, if (ok) "钱箱已打开 [$method]" else "钱箱直连失败: $method")
            }
        } else {
            AppLogCollector.e(TAG, "[钱箱] 打印机和钱箱服务均未初始化，无法打开钱箱")
            callback(false, "钱箱无法打开：设备未初始化。请检查设置中是否启用了小票打印机/钱箱")
        }
    }

    fun printReceipt(
        order: ReceiptOrder,
        openDrawer: Boolean = false,
        callback: (Boolean, String) -> Unit
    ) {
        // As in the other action methods, a missing service is answered through the callback with
        // false.
        _receiptPrinterService.value?.printReceipt(order, openDrawer, callback)
            ?: callback(false, "打印机未初始化")
    }

    fun testPrinter(callback: (Boolean, String) -> Unit) {
        _receiptPrinterService.value?.printTestPage(callback)
            ?: callback(false, "打印机未初始化")
    }

    fun testScanner(): Boolean {
        return _scannerService.value?.connectedScanner != null
    }

    fun printLabel(labels: List<PriceLabel>, callback: (Boolean, String) -> Unit) {
        _labelPrinterService.value?.printLabels(labels, callback)
            ?: callback(false, "价签打印机未初始化")
    }

    /**
     * Every service is released before any flow is cleared. If a release throws, the remaining
     * releases and the nulling are skipped and the exception reaches the caller.
     */
    @Throws(IOException::class)
    fun release() {
        _scannerService.value?.release()
        _receiptPrinterService.value?.release()
        _labelPrinterService.value?.release()
        _cashDrawerService.value?.release()
        _alipayService.value?.release()
        // Clearing the flows tells collectors that no device is available, and makes the action
        // methods report not-initialized until initializeDevices runs again.
        _scannerService.value = null
        _receiptPrinterService.value = null
        _labelPrinterService.value = null
        _cashDrawerService.value = null
        _alipayService.value = null
        Log.d(TAG, "All devices released")
    }
}
