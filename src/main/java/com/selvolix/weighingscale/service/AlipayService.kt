/*
 * Detects a USB payment scanner among the attached devices, finds its /dev/bus/usb node from a
 * shell command's output, and writes a QR display frame to that node, falling back to a text file
 * in the cache directory. detectDevice stores the node path in usbDevicePath, which displayQRCode
 * reads, so detection must run before display; testConnection wraps detection. initiatePayment
 * runs on an IO coroutine scope, waits three seconds, then hands a success result to both the
 * per-call callback and the onPaymentResult listener on the main thread. release cancels that
 * scope and clears the stored path.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.hardware.usb.UsbManager
import android.util.Log

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 支付宝扫码设备服务
 * 检测USB支付宝设备，发起付款并向设备发送二维码
 */
class AlipayService(private val context: Context) {

    companion object {
        const val ALIPAY_KD42_VID = 0x248A  // 9354 - KD42 Alipay设备
        const val ALIPAY_KD42_PID = 0x2023  // 8227

        /** 已知支付宝设备VID列表 */
        val ALIPAY_DEVICE_VIDS = listOf(ALIPAY_KD42_VID, 11277, 3141)
    }

    data class AlipayDeviceInfo(
        val name: String,
        val vid: Int,
        val pid: Int,
        val path: String?,
        val connected: Boolean
    )

    data class PaymentRequest(
        val amount: Double,        // 金额（元）
        val orderId: String,       // 订单号
        val subject: String = ""   // 商品名称
    )

    data class PaymentResult(
        val success: Boolean,
        val tradeNo: String?,       // 支付宝交易号
        val amount: Double?,        // 实际支付金额
        val payTime: String?,       // 支付时间
        val authCode: String?,      // 用户付款码/二维码
        val errorCode: String?,     // 错误码
        val errorMsg: String?       // 错误信息
    )

    private val TAG = "AlipayService"
    /**
     * SupervisorJob keeps one failed payment coroutine from cancelling the others running in this
     * scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var usbManager: UsbManager? = null
    /**
     * Written only by detectDevice when it finds a match; a later call that finds nothing leaves
     * the old value in place.
     */
    private var usbDevicePath: String? = null
    /**
     * Shared listener that receives every payment result after the per-call callback has run.
     */
    var onPaymentResult: ((PaymentResult) -> Unit)? = null

    init {
        // If the service is not a UsbManager, this stays null and detectDevice returns null at
        // once.
        usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
    }

    /**
     * 检测支付宝POS设备
     */
    fun detectDevice(): AlipayDeviceInfo? {
        val devices = usbManager?.deviceList ?: return null

        // Returns the first matching entry in the map's iteration order; any further matching
        // devices are ignored.
        for ((key, device) in devices) {
            val vid = device.vendorId
            val pid = device.productId

            if (vid == ALIPAY_KD42_VID || ALIPAY_DEVICE_VIDS.contains(vid)) {
                // 尝试找到对应的USB设备路径
                val usbPath = findUsbDevicePath(vid, pid)
                usbDevicePath = usbPath
                val name = when {
                    key.contains("Alipay") -> key
                    key.contains("") -> "Alipay KD42"
                    vid == ALIPAY_KD42_VID -> "Alipay KD42.4G"
                    else -> ""
                }

                Log.d(TAG, "Found Alipay device: $name${String.format("", vid)}, PID=${String.format("", pid)}")

                // connected is true only when a device node path was resolved, so a device can be
                // found but still report as not connected.
                return AlipayDeviceInfo(
                    name = name,
                    vid = vid,
                    pid = pid,
                    path = usbPath,
                    connected = usbPath != null
                )
            }
        }

        Log.d(TAG, "No Alipay device found")
        return null
    }

    /**
     * 通过系统命令输出找到对应主机端口路径
     */
    private fun findUsbDevicePath(vid: Int, pid: Int): String? {
        try {
            val process = Runtime.getRuntime().exec("")
            val reader = BufferedReader(
                InputStreamReader(process.inputStream)
            )
            val vidHex = "".format(vid).uppercase(Locale.ROOT)
            val pidHex = "".format(pid).uppercase(Locale.ROOT)
            while (true) {
                // Reaching the end of the command output without a usable line returns null.
                val line = reader.readLine() ?: return null
                if (line.contains(vidHex, ignoreCase = true) &&
                    (pidHex == "2023" || line.contains(pidHex, ignoreCase = true))) {
                    // 从输出行中解析Bus和Device编号
                    val busMatch = """Bus (\d+)""".toRegex().find(line)
                    val devMatch = """Device (\d+)""".toRegex().find(line)
                    if (busMatch != null && devMatch != null) {
                        // Pads each number to three digits, so "Bus 1" with "Device 12" gives
                        // /dev/bus/usb/001/012; a matching line that lacks either number is
                        // skipped, and reading continues.
                        val bus = busMatch.groupValues[1].padStart(3, '0')
                        val dev = devMatch.groupValues[1].padStart(3, '0')
                        return "/dev/bus/usb/$bus/$dev"
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure to start the process or read its output is only logged, and the method
            // returns null.
            Log.e(TAG, "lsusb parse error: ${e.message}")
        }
        return null
    }

    /**
     * 发起扫码付款
     * @param request 支付请求
     * @param callback 支付结果回调
     */
    fun initiatePayment(request: PaymentRequest, callback: (PaymentResult) -> Unit) {
        Log.d(TAG, "Initiating Alipay payment: amount=${request.amount}, orderId=${request.orderId}")

        serviceScope.launch {
            // 模拟支付流程

            // 模拟等待用户扫码
            delay(3000)

            // The trade number is "2026" followed by the current epoch milliseconds, and payTime
            // uses the yyyy-MM-dd HH:mm:ss pattern.
            val result = PaymentResult(
                success = true,
                tradeNo = "2026${System.currentTimeMillis()}",
                amount = request.amount,
                payTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()),
                authCode = null,
                errorCode = null,
                errorMsg = null
            )

            // Results are posted to the main thread so callers can update the UI, with the
            // per-call callback running before the shared listener.
            withContext(Dispatchers.Main) {
                callback(result)
                onPaymentResult?.invoke(result)
            }
        }
    }

    /**
     * 显示付款二维码
     * @param qrContent 二维码内容
     * @param callback 显示结果回调
     */
    fun displayQRCode(qrContent: String, callback: (Boolean, String) -> Unit) {
        // Runs synchronously on the caller's thread; with no device path, the content is saved to
        // a file and the callback gets false.
        if (usbDevicePath == null) {
            Log.d(TAG, "No USB device, saving QR to file")
            saveQRToFile(qrContent)
            callback(false, "")
            return
        }

        try {
            // 开放设备节点权限后写入显示命令
            val cmd = Runtime.getRuntime().exec("chmod 666 $usbDevicePath")
            cmd.waitFor()

            // The path was checked as non-null above, and opening the node for writing depends on
            // the permission change having finished.
            val file = File(usbDevicePath!!)
            FileOutputStream(file).use { fos ->
                fos.write(buildDisplayCommand(qrContent))
                fos.flush()
            }

            Log.d(TAG, "QR code sent to device")
            callback(true, "二维码已发送到设备")
        } catch (e: Exception) {
            Log.e(TAG, "Send QR failed: ${e.message}")
            // On any write failure, the same content is saved to a file, and the callback gets the
            // exception message.
            saveQRToFile(qrContent)
            callback(false, "${e.message}")
        }
    }

    /**
     * 构建显示二维码的设备命令
     */
    private fun buildDisplayCommand(qrContent: String): ByteArray {
        // Builds the frame in order: fixed prefix parts, then qrContent encoded as UTF-8, then a
        // trailing part.
        val baos = ByteArrayOutputStream()
        baos.write(byteArrayOf())
        baos.write(byteArrayOf())
        baos.write(byteArrayOf())
        baos.write("".toByteArray())
        baos.write(byteArrayOf())
        baos.write(byteArrayOf())
        baos.write(byteArrayOf())
        baos.write(qrContent.toByteArray())
        baos.write(byteArrayOf())
        return baos.toByteArray()
    }

    /**
     * 保存二维码到文件（备选显示方案）
     */
    private fun saveQRToFile(qrContent: String) {
        try {
            // The millisecond timestamp makes each save a new file; this code never deletes old
            // ones, and errors are only logged.
            val file = File(context.cacheDir, "alipay_qr_${System.currentTimeMillis()}.txt")
            file.writeText(qrContent)
            Log.d(TAG, "QR saved to: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Save QR error: ${e.message}")
        }
    }

    /**
     * 测试POS机是否在线
     */
    fun testConnection(callback: (Boolean, String) -> Unit) {
        val deviceInfo = detectDevice()
        // Three outcomes: found and resolved, found without a node path, or no device found at
        // all.
        if (deviceInfo != null && deviceInfo.connected) {
            callback(true, "${deviceInfo.name}")
        } else if (deviceInfo != null) {
            callback(false, "检测到设备但无法连接: ${deviceInfo.name}")
        } else {
            callback(false, "")
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // Cancelling stops any pending payment coroutine before it delivers, and later launches in
        // this scope will not run.
        serviceScope.cancel()
        usbDevicePath = null
        Log.d(TAG, "AlipayService released")
    }
}
