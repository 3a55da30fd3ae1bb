/*
 * Finds USB printers attached to an Android host, gets the user's permission for them and pushes
 * raw bytes or cash drawer commands to them. Each finder starts from the device map returned by
 * getAllDevices and walks it in ranked passes, returning the first device that passes. A hit in an
 * earlier pass wins, and within one pass the map's iteration order decides. The finders share the
 * private vendor-ID and keyword lists, which tell label devices from receipt devices.
 * writeToDevice and openCashDrawer call requestPermissionWithWait when permission is missing, open
 * one connection, try a sequence of transfer methods on it, and close it in a finally block.
 */
package com.selvolix.weighingscale.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.io.FileDescriptor
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A stateless singleton: every public function takes the Context it needs and reads UsbManager
 * again on each call, so no device list or connection is kept between calls.
 */
object UsbCommunicationUtils {

    private const val TAG = "UsbCommUtils"
    /**
     * The PendingIntent given to UsbManager.requestPermission and the IntentFilter of the receiver
     * in requestPermissionWithWait both use this action; if the two differ, the permission result
     * broadcast is never received and the request ends by timeout.
     */
    private const val ACTION_USB_PERMISSION = "com.selvolix.weighingscale.USB_DEVICE_PERMISSION"

    // Known printer VIDs for auto-detection
    private val ALL_SUPPORTED_VIDS = listOf(
        0x0416, 0x0483, 0x04B8, 0x04D8, 0x04F9, 0x0548,
        0x0415, 0x1504, 0x0DD4, 0x2C0D, 0x0B8C, 0x0471,
        0x0785, 0x067B, 0x1A86, 0x2C7C, 0x1A9D, 0x2D37,
        0x248A, 0x1D6B, 0x0483, 0x2AE5, 0x2B71, 0x0B00,
        0x0C16, 0x1E3D, 0x03F0, 0x03E8,
        0x03EB, 0x0403, 0x0529, 0x05E0,
        0x076B, 0x0C45, 0x12D1, 0x0D3C, 0x28E9, 0x0489
    )

    // Label printer specific VIDs
    private val LABEL_PRINTER_VIDS = listOf(
        0x1FC9, 0x0548, 0x0B8C, 0x0416, 0x0922, 0x0A5F, 0x0A5E,
        0x03F0, 0x07B3, 0x28E9, 0x0525, 0x0D3C
    )

    // Label printer product name keywords
    private val LABEL_PRINTER_NAMES = listOf(
        "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "",
        "", "", "", ""
    )

    // Receipt printer keywords - used to tell receipt printers apart from label printers
    private val RECEIPT_PRINTER_NAMES = listOf(
        "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", ""
    )

    /**
     * ESC starts both the ESC @ wake-up and the ESC p drawer commands built in openCashDrawer, and
     * the wake-up test there compares the first command byte against it.
     */
    private val ESC = 0x1B.toByte()
    private val GS = 0x1D.toByte()
    private val LF = 0x0A.toByte()

    /**
     * Returns UsbManager.deviceList keyed by device name, logging each entry first. A null list
     * becomes an empty map, so callers can iterate without null checks. Every finder in this
     * object starts here, so a filter added to this function would change all of them.
     */
    fun getAllDevices(context: Context): Map<String, UsbDevice> {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val devices: Map<String, UsbDevice> = usbManager.deviceList ?: emptyMap()
        Log.d(TAG, "Total USB devices found: ${devices.size}")
        devices.forEach { (name, device) ->
            Log.d(TAG, "  USB Device: $name${"".format(device.vendorId)}, PID=${"".format(device.productId)}, Interfaces=${device.interfaceCount}")
        }
        return devices
    }

    /**
     * Takes whichever device the map yields first, with no printer test. Returns null when nothing
     * is attached.
     */
    fun findFirstDevice(context: Context): UsbDevice? {
        return getAllDevices(context).values.firstOrNull()
    }

    fun findPrinterDevice(
        context: Context,
        preferredVid: Int? = null,
        preferredPid: Int? = null,
        preferredName: String? = null
    ): UsbDevice? {
        // Up to six passes over one device map; the function returns from the first pass that
        // matches, so an earlier pass beats a better match later. Pass 0 runs only with
        // preferredName, and pass 1 only when both preferredVid and preferredPid are given, so
        // either ID alone is ignored. Every pass except pass 1 rejects label-looking devices with
        // the same test: a LABEL_PRINTER_NAMES keyword in the lowercased product name, or a vendor
        // ID in LABEL_PRINTER_VIDS.
        val devices = getAllDevices(context)

        // Priority 0: product or manufacturer name contains the preferred name, label printers skipped
        if (preferredName != null) {
            // Both sides are lowercased, so case is ignored. For example, preferredName "Pos"
            // becomes "pos" and matches a product named "USB POS Printer". A manufacturer-name
            // match is enough even when the product name does not match.
            val lowerName = preferredName.lowercase()
            for ((name, device) in devices) {
                val product = (device.productName ?: "").lowercase()
                val manufacturer = (device.manufacturerName ?: "").lowercase()
                if (product.contains(lowerName) || manufacturer.contains(lowerName)) {
                    // A name match that also looks like a label printer does not end the search.
                    // The loop continues, and later passes may still return another device.
                    val isLabel = LABEL_PRINTER_NAMES.any { product.contains(it.lowercase()) } || device.vendorId in LABEL_PRINTER_VIDS
                    if (!isLabel) {
                        Log.i(TAG, "Found receipt printer by name '$preferredName': $name${"".format(device.vendorId)}")
                        return device
                    } else {
                        Log.d(TAG, "Skipping label printer by name: $name")
                    }
                }
            }
        }

        // Priority 1: exact VID/PID match
        if (preferredVid != null && preferredPid != null) {
            // Only an exact vendor/product pair is accepted. No label test is applied in this
            // pass, so a preferred pair that identifies a label printer is still returned.
            for ((name, device) in devices) {
                if (device.vendorId == preferredVid && device.productId == preferredPid) {
                    Log.i(TAG, "Found printer by VID/PID: $name${"".format(device.vendorId)}, PID=${"".format(device.productId)}")
                    return device
                }
            }
        }

        // Priority 2: Printer Class
        for ((name, device) in devices) {
            // The label test is computed once per device before its interfaces are scanned. A
            // label device with a class 7 interface is logged and skipped. The inner loop does not
            // break, so every further class 7 interface of that device logs the skip again.
            val product = (device.productName ?: "").lowercase()
            val isLabel = LABEL_PRINTER_NAMES.any { product.contains(it.lowercase()) } || device.vendorId in LABEL_PRINTER_VIDS
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                // Class 7 is the USB printer interface class, the same value as
                // UsbConstants.USB_CLASS_PRINTER used later in writeToDevice.
                if (intf.interfaceClass == 7) {
                    if (!isLabel) {
                        Log.i(TAG, "Found Printer Class device: $name, Product=${device.productName}")
                        return device
                    } else {
                        Log.d(TAG, "Skipping Printer Class label printer: $name")
                    }
                }
            }
        }

        // Priority 3: 除标签打印机外的已知VID
        for ((name, device) in devices) {
            // Label devices are skipped before the vendor check, so a vendor ID that appears in
            // both ALL_SUPPORTED_VIDS and LABEL_PRINTER_VIDS never wins here. For example, 0x0416
            // is in both lists and is passed over.
            val product = (device.productName ?: "").lowercase()
            val isLabel = LABEL_PRINTER_NAMES.any { product.contains(it.lowercase()) } || device.vendorId in LABEL_PRINTER_VIDS
            if (isLabel) continue
            if (device.vendorId in ALL_SUPPORTED_VIDS) {
                Log.i(TAG, "Found device with known VID: $name${"".format(device.vendorId)}, Product=${device.productName}")
                return device
            }
        }

        // Priority 4: 产品名或厂商名含小票关键词的非标签设备
        for ((name, device) in devices) {
            // A receipt keyword in either the product name or the manufacturer name qualifies the
            // device, but only if the shared label test did not flag it.
            val product = (device.productName ?: "").lowercase()
            val manu = (device.manufacturerName ?: "").lowercase()
            val isLabel = LABEL_PRINTER_NAMES.any { product.contains(it.lowercase()) } || device.vendorId in LABEL_PRINTER_VIDS
            if (!isLabel && RECEIPT_PRINTER_NAMES.any { product.contains(it.lowercase()) || manu.contains(it.lowercase()) }) {
                Log.i(TAG, "Found receipt printer by keyword: $name, Product=${device.productName}${"".format(device.vendorId)}")
                return device
            }
        }

        // Priority 5: 其他 USB 设备（跳过列出的 VID 和标签打印机）
        for ((name, device) in devices) {
            // This is the catch-all pass: any remaining non-label device qualifies, whatever its
            // interfaces are. The five vendor IDs listed inline are skipped before the label test
            // runs.
            if (device.vendorId in listOf(0x046D, 0x093A, 0x1D57, 0x1E54, 0x2566)) continue
            val product = (device.productName ?: "").lowercase()
            val isLabel = device.vendorId in LABEL_PRINTER_VIDS || LABEL_PRINTER_NAMES.any { product.contains(it.lowercase()) }
            if (!isLabel) {
                Log.i(TAG, "Found other USB device: $name${"".format(device.vendorId)}, Interfaces=${device.interfaceCount}")
                return device
            } else {
                Log.d(TAG, "$name${"".format(device.vendorId)})")
            }
        }

        // Reached only when every pass failed. That covers an empty device map, and a map holding
        // only label devices or the inline-excluded vendors.
        return null
    }

    /**
     * Find the receipt printer that drives the cash drawer.
     *
     * 策略1：产品名或设备名为 "usb printer p" 的原装打印机
     * 策略2：VID 0x2D37 且不是外接钱箱机
     * 策略3：非外接钱箱机的 Printer Class 设备
     * 兜底：findPrinterDevice()
     */
    fun findReceiptPrinterDevice(context: Context): UsbDevice? {
        // Strategies 1 to 3 never consult the label lists. Only isExternalDrawerPrinter excludes
        // devices, and only in strategies 2 and 3. The fallback calls findPrinterDevice with no
        // preferences, so it reads the device list again and skips findPrinterDevice's passes 0
        // and 1.
        val devices = getAllDevices(context)

        // ========== 策略1：名称精确匹配 ==========
        for ((name, device) in devices) {
            val product = (device.productName ?: "").lowercase()
            val devName = device.deviceName.lowercase()
            // This is whole-string equality after lowercasing, not a substring test: "USB Printer
            // P" matches, but "USB Printer Pro" does not. The device name is compared the same way
            // as the product name.
            val isOriginal = (product == "usb printer p" || devName == "usb printer p")
            if (isOriginal) {
                Log.i(TAG, "[小票] 策略1命中: 原装打印机 ${device.productName}${"".format(device.vendorId)}")
                return device
            }
        }

        // ========== 策略2：VID 0x2D37，排除外接钱箱机 ==========
        for ((name, device) in devices) {
            // isExternalDrawerPrinter is true for vendor 0x0483 or a "printer port" name. A 0x2D37
            // device can therefore only be rejected here by the name rule.
            if (device.vendorId == 0x2D37 && !isExternalDrawerPrinter(device)) {
                Log.i(TAG, "${device.productName}")
                return device
            }
        }

        // ========== 策略3：Printer Class 接口，跳过外接钱箱机 ==========
        for ((name, device) in devices) {
            // An external drawer printer is dropped before its interfaces are examined, so it is
            // skipped even when it exposes a class 7 interface.
            if (isExternalDrawerPrinter(device)) {
                Log.d(TAG, "[小票] 策略3跳过外接钱箱机: ${device.productName}${"".format(device.vendorId)}")
                continue
            }
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                if (intf.interfaceClass == 7) { // Printer Class
                    Log.i(TAG, "[小票] 策略3命中: Printer Class 设备 ${device.productName}${"".format(device.vendorId)}")
                    return device
                }
            }
        }

        // ========== 兜底：findPrinterDevice 通用逻辑 ==========
        Log.w(TAG, "[小票] 未找到明确的原装打印机，兜底 findPrinterDevice()...")
        // Reached when no device matched strategies 1 to 3, including when the device map is
        // empty.
        return findPrinterDevice(context)
    }

    /**
     * 判断是否为外接钱箱机
     * - VID 0x0483，或产品名/设备名包含 "printer port"
     */
    private fun isExternalDrawerPrinter(device: UsbDevice): Boolean {
        // Case is ignored because both names are lowercased first, so "USB Printer Port" matches.
        // A missing product name becomes an empty string, and then only the device name can match.
        // The vendor check runs first and returns without looking at names.
        val product = (device.productName ?: "").lowercase()
        val name = device.deviceName.lowercase()
        
        if (device.vendorId == 0x0483) return true
        
        // 设备名包含 printer port
        if (product.contains("printer port") || name.contains("printer port")) {
            return true
        }
        
        return false
    }

    /**
     * 判断是否为原装打印机
     * - VID 0x2D37，或产品名/设备名为 "usb printer p"
     */
    internal fun isBuiltinReceiptPrinter(device: UsbDevice): Boolean {
        // The name rule uses whole-string equality after lowercasing, unlike the substring test in
        // isExternalDrawerPrinter. A missing product name becomes an empty string, so then only
        // the device name or the vendor ID can make this return true.
        val product = (device.productName ?: "").lowercase()
        val name = device.deviceName.lowercase()
        
        if (device.vendorId == 0x2D37) return true
        
        // 设备名或产品名为 USB Printer P
        if (product == "usb printer p" || name == "usb printer p") {
            return true
        }
        
        return false
    }

    /**
     * Find label printer device
     *
     * 策略1：用户配置名称匹配，结合标签 VID / 名称列表交叉验证
     * 策略2：VID 在标签打印机列表中，按名称特征打分选最优
     * 策略3：产品名包含标签关键词
     * 策略4：排除小票打印机后的第一个 Printer Class 设备
     */
    fun findLabelPrinterDevice(context: Context, preferredName: String? = null): UsbDevice? {
        // A local record for strategy 2: the device, its map key, the summed score, and a text
        // trail of score terms used only in log lines.
        data class VidCandidate(
            val device: UsbDevice,
            val name: String,
            val score: Int,
            val reasons: String
        )

        // Strategies run in order and return on the first accepted device. Strategy 1 compares
        // only the product name, unlike findPrinterDevice, which also checks the manufacturer. A
        // null result can come only from strategy 4 finding no class 7 device outside the receipt
        // keyword lists.
        val devices = getAllDevices(context)

        Log.i(TAG, "=== findLabelPrinterDevice 开始 ===")
        Log.i(TAG, "${devices.size}")
        Log.i(TAG, "${LABEL_PRINTER_VIDS.joinToString { "0x%04X".format(it) }}]")

        // ========== 策略1：用户配置名称匹配 ==========
        if (preferredName != null) {
            val lowerName = preferredName.lowercase()
            Log.i(TAG, "")
            Log.i(TAG, "$preferredName$lowerName')")

            var nameMatchCount = 0
            /**
             * forEach is inline, so each return inside this lambda returns from
             * findLabelPrinterDevice itself. The first accepted name match ends the whole search,
             * not just one iteration.
             */
            devices.forEach { (name, device) ->
                val product = (device.productName ?: "").lowercase()
                if (product.contains(lowerName)) {
                    nameMatchCount++
                    val vidHex = "".format(device.vendorId)
                    val isInLabelVIDs = device.vendorId in LABEL_PRINTER_VIDS
                    val isInLabelNames = LABEL_PRINTER_NAMES.any { product.contains(it.lowercase()) }
                    val isInReceiptNames = RECEIPT_PRINTER_NAMES.any { product.contains(it.lowercase()) }

                    Log.d(TAG, "$name' product='$product$lowerName'")
                    Log.d(TAG, "$vidHex$isInLabelVIDs | 在标签名称列表? $isInLabelNames$isInReceiptNames")

                    // Decision order for a name match: a label vendor ID wins outright. Next comes
                    // a label keyword without a receipt keyword. A device with both kinds of
                    // keyword is still accepted because the user named it, and so is a device with
                    // neither. Only a receipt-only product name lets the loop continue and, if no
                    // other device is accepted, fall through to strategy 2.
                    if (isInLabelVIDs) {
                        Log.i(TAG, "$preferredName$name$vidHex ∈ LABEL_PRINTER_VIDS")
                        return device
                    } else if (isInLabelNames && !isInReceiptNames) {
                        Log.i(TAG, "$preferredName$name$vidHex")
                        return device
                    } else if (isInLabelNames && isInReceiptNames) {
                        // 同时带有标签和小票特征：仍按用户配置使用此设备
                        Log.w(TAG, "⚠️ 策略1: 设备同时匹配标签+小票特征! 名称='$preferredName$name$vidHex")
                        Log.w(TAG, "$isInLabelNames$isInReceiptNames, VID不在标签列表")
                        Log.w(TAG, "   因用户配置了此名称，仍将使用此设备。如果打印乱码说明选错了设备")
                        return device
                    } else if (isInReceiptNames) {
                        // 只有小票特征 -> 继续搜索
                        Log.w(TAG, "$preferredName$name$vidHex")
                    } else {
                        // 名称匹配但类型不明 -> 信任用户配置的名称
                        Log.w(TAG, "⚠️ 策略1匹配到设备但类型不明! 名称='$preferredName$name$vidHex")
                        return device
                    }
                } else {
                    Log.d(TAG, "$name' product='$product$lowerName'")
                }
            }

            /**
             * The count separates "no product name contained the preferred name" from "some did,
             * but all were receipt-only". It changes only the log hints; strategy 2 runs next in
             * both cases.
             */
            if (nameMatchCount == 0) {
                Log.w(TAG, "${devices.size} 个设备中没有任何一个的名称包含 '$lowerName'")
                Log.w(TAG, "")
                Log.w(TAG, "     a) 标签打印机的实际USB产品名不包含 '$preferredName'")
                Log.w(TAG, "     b) 或者标签打印机根本没有连接/未开机/无权限")
                Log.w(TAG, "     c) 请检查上方 '阶段0' 的完整设备列表确认实际名称")
            } else {
                Log.w(TAG, "  ❌ 策略1结果: 找到 $nameMatchCount 个名称匹配的设备，但全部被安全验证拒绝(可能更像小票机)")
            }
        }

        // ========== 策略2：VID白名单匹配 + 打分 ==========
        Log.i(TAG, "")
        Log.i(TAG, "${LABEL_PRINTER_VIDS.joinToString { "0x%04X".format(it) }}]")

        // Every device whose vendor ID is in LABEL_PRINTER_VIDS becomes a candidate, whatever its
        // score. The score only ranks candidates and never removes one.
        val labelCandidates = mutableListOf<VidCandidate>()
        devices.forEach { (name, device) ->
            if (device.vendorId in LABEL_PRINTER_VIDS) {
                val product = device.productName ?: ""
                val lowerProduct = product.lowercase()
                val reasons = StringBuilder()
                var score = 0

                // 检查是否有标签关键词（正面信号）
                LABEL_PRINTER_NAMES.find { lowerProduct.contains(it.lowercase()) }?.let {
                    score += 200; reasons.append("$it' ")
                }
                // This adds 100 at most once, however many of the inline words appear, and it can
                // stack with the +200 from the keyword list.
                if (lowerProduct.contains("label") || lowerProduct.contains("") || lowerProduct.contains("barcode") || lowerProduct.contains("")) {
                    score += 100; reasons.append("+100 含label/barcode ")
                }

                // 检查是否有小票特征（负面信号）
                RECEIPT_PRINTER_NAMES.find { lowerProduct.contains(it.lowercase()) }?.let {
                    score -= 500; reasons.append("-500 含小票关键词 '$it' ")
                }

                // 没有名字的设备降低优先级
                if (product.isEmpty()) {
                    score -= 50; reasons.append("")
                }

                labelCandidates.add(VidCandidate(device, name, score, reasons.toString()))
                Log.d(TAG, "$product' ($name$score | $reasons")
            }
        }

        // sortByDescending is stable, so candidates with equal scores keep map iteration order.
        // For example, scores 100, -400 and 100 give the first 100 device. The size check only
        // skips sorting a single element.
        if (labelCandidates.isNotEmpty()) {
            if (labelCandidates.size > 1) {
                labelCandidates.sortByDescending { it.score }
            }

            val best = labelCandidates.first()
            // A negative best score is still returned after a warning. Once any label-vendor
            // device is attached, strategy 2 always returns and strategies 3 and 4 never run.
            if (best.score < 0) {
                Log.w(TAG, "${best.score})，可能是小票机误判!")
                Log.w(TAG, "${best.name}")
            }

            Log.i(TAG, "${best.name}${best.score}${"".format(best.device.vendorId)}, PID=0x${"".format(best.device.productId)}")
            return best.device
        }

        Log.d(TAG, "策略2: 没有设备的VID在标签打印机列表中")

        // 列出所有设备供调试
        devices.forEach { (name, device) ->
            val v = "".format(device.vendorId)
            val p = "".format(device.productId)
            Log.d(TAG, "$name$v | PID=0x$p | ${device.productName}")
        }

        // ========== 策略3：按名称关键词匹配 ==========
        Log.d(TAG, "")

        // The first device in map order whose lowercased product name contains a label keyword is
        // returned, with no vendor or receipt check.
        for ((name, device) in devices) {
            val product = (device.productName ?: "").lowercase()
            val matchedKeyword = LABEL_PRINTER_NAMES.find { product.contains(it.lowercase()) }
            if (matchedKeyword != null) {
                Log.i(TAG, "✅ 策略3命中! 关键词='$matchedKeyword$name (${device.productName}${"".format(device.vendorId)}")
                return device
            }
        }

        Log.d(TAG, "")
        Log.d(TAG, "")

        // ========== 策略4：排除小票打印机后的第一个 Printer Class 设备 ==========
        var fallbackDevice: UsbDevice? = null
        // Devices that look like receipt printers, by the list keywords or the inline names, are
        // excluded. Of the rest, only the first device with a class 7 interface is kept, and later
        // ones are only logged. The break leaves a device's interface loop at its first class 7
        // interface, and the outer loop goes on to the next device.
        for ((name, device) in devices) {
            val product = (device.productName ?: "").lowercase()
            val isReceipt = RECEIPT_PRINTER_NAMES.any { product.contains(it.lowercase()) } ||
                listOf("", "", "thermal receipt", "pos-80", "pos-58", "pos58", "pos80", "receipt printer", "thermal printer")
                    .any { product.contains(it.lowercase()) }
            if (isReceipt) {
                Log.d(TAG, "  排除小票打印机: $name (${device.productName})")
                continue
            }
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                if (intf.interfaceClass == 7) {
                    if (fallbackDevice == null) {
                        Log.w(TAG, "$name (${device.productName}${"".format(device.vendorId)}")
                        Log.w(TAG, "   ⚠️ 此设备不在已知标签打印机VID/名称列表中，使用时请确认!")
                        fallbackDevice = device
                    } else {
                        Log.d(TAG, "  跳过额外Printer Class设备: $name")
                    }
                    break
                }
            }
        }

        if (fallbackDevice != null) {
            Log.w(TAG, "${fallbackDevice.productName}")
        } else {
            Log.w(TAG, "策略4: 无可用设备")
        }
        Log.d(TAG, "=== findLabelPrinterDevice 结束 ===")
        return fallbackDevice
    }

    /**
     * List USB devices that look like printers (Printer Class interface or known VID)
     */
    fun listAllPrinterDevices(context: Context): List<UsbPrinterDevice> {
        // Unlike the finders, this applies no label or receipt filtering. A device is listed, at
        // most once and in map order, if any interface has class 7 or its vendor ID is in
        // ALL_SUPPORTED_VIDS. Null product and manufacturer names become empty strings in
        // UsbPrinterDevice, which also keeps the UsbDevice reference.
        val devices = getAllDevices(context)
        val result = mutableListOf<UsbPrinterDevice>()

        devices.forEach { (name, device) ->
            // Check if it's a printer based on interface class or known VIDs
            var isPrinter = false
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                if (intf.interfaceClass == 7) {
                    isPrinter = true
                    break
                }
            }

            // Also check known VIDs
            if (device.vendorId in ALL_SUPPORTED_VIDS) {
                isPrinter = true
            }

            if (isPrinter) {
                result.add(UsbPrinterDevice(
                    deviceName = name,
                    productName = device.productName ?: "",
                    manufacturerName = device.manufacturerName ?: "",
                    vendorId = device.vendorId,
                    productId = device.productId,
                    interfaceCount = device.interfaceCount,
                    device = device
                ))
                Log.d(TAG, "Listed printer: $name (${device.productName}${"".format(device.vendorId)}, PID=${"".format(device.productId)}")
            }
        }

        Log.i(TAG, "Found ${result.size} USB printer(s)")
        return result
    }

    /**
     * 查找用于钱箱控制的小票打印机（跳过标签打印机）
     */
    fun findReceiptPrinterForCashDrawer(context: Context): UsbDevice? {
        // Uses the same label test as findPrinterDevice: a label keyword in the lowercased product
        // name, or a vendor ID in LABEL_PRINTER_VIDS.
        val devices = getAllDevices(context)

        Log.d(TAG, "=== 查找用于钱箱控制的小票打印机 ===")

        // 第一步：查找 Printer Class 接口设备（但跳过标签特征）
        for ((name, device) in devices) {
            // Only the first class 7 interface of each device is judged. The break after the label
            // check ends the interface loop whether or not the device was skipped.
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                if (intf.interfaceClass == 7) {
                    val product = device.productName ?: ""
                    val lowerProduct = product.lowercase()
                    val isLabel =
                        LABEL_PRINTER_NAMES.any { lowerProduct.contains(it.lowercase()) } ||
                        device.vendorId in LABEL_PRINTER_VIDS
                    if (!isLabel) {
                        Log.i(TAG, "✓ 找到小票打印机 (Printer Class): $name, ${device.productName}${"".format(device.vendorId)}")
                        return device
                    } else {
                        Log.d(TAG, "跳过标签打印机: $name, ${device.productName}${"".format(device.vendorId)}")
                    }
                    break
                }
            }
        }

        // 第二步：查找已知VID的非标签打印机
        for ((name, device) in devices) {
            // Returns the first non-label device whose vendor ID is in ALL_SUPPORTED_VIDS,
            // whatever its interface classes. Label devices are only logged, and devices outside
            // the list are passed over silently.
            val product = (device.productName ?: "").lowercase()
            val isLabel = LABEL_PRINTER_NAMES.any { product.contains(it.lowercase()) } || device.vendorId in LABEL_PRINTER_VIDS
            if (!isLabel && device.vendorId in ALL_SUPPORTED_VIDS) {
                Log.i(TAG, "✓ 找到小票打印机 (已知VID): $name, ${device.productName}${"".format(device.vendorId)}")
                return device
            } else if (isLabel) {
                Log.d(TAG, "跳过标签打印机: $name, ${device.productName}${"".format(device.vendorId)}")
            }
        }

        // 第三步：备用，已知VID的非标签打印机
        for ((name, device) in devices) {
            val product = (device.productName ?: "").lowercase()
            val isLabel = LABEL_PRINTER_NAMES.any { product.contains(it.lowercase()) } || device.vendorId in LABEL_PRINTER_VIDS
            if (!isLabel && device.vendorId in ALL_SUPPORTED_VIDS) {
                Log.i(TAG, "✓ 找到备用打印机: $name, ${device.productName}${"".format(device.vendorId)}")
                return device
            }
        }

        Log.w(TAG, "未找到合适的小票打印机")
        // Reached when the map has no non-label class 7 device and no non-label device with a
        // known vendor ID, which includes an empty map.
        return null
    }

    /**
     * Request permission and wait for result
     */
    suspend fun requestPermissionWithWait(
        context: Context,
        device: UsbDevice,
        timeoutMs: Long = 10000
    ): Boolean {
        // Returns true at once when permission is already held. Otherwise it registers a one-shot
        // receiver, asks UsbManager to show the permission dialog, and suspends until the result
        // broadcast or the timeout, resuming with the grant flag or false. The default 10000 ms
        // gives the user ten seconds. A receiver registered without a Handler runs on the main
        // thread, and the timeout uses Dispatchers.Main, so the two never interleave. The
        // continuation.isActive checks let only the first of them resume.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

        // Check if already have permission
        if (usbManager.hasPermission(device)) {
            Log.d(TAG, "Device already has permission: ${device.deviceName}")
            return true
        }

        Log.d(TAG, "Requesting permission for: ${device.deviceName}")

        return suspendCancellableCoroutine { continuation ->
            var receiver: BroadcastReceiver? = null
            var timeoutJob: Job? = null

            try {
                // Create receiver BEFORE requesting permission
                receiver = object : BroadcastReceiver() {
                    // The action check ignores other broadcasts. EXTRA_PERMISSION_GRANTED is read
                    // with a false default, so a broadcast that lacks the extra counts as a
                    // denial.
                    override fun onReceive(ctx: Context, intent: Intent) {
                        if (intent.action == ACTION_USB_PERMISSION) {
                            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)

                            Log.d(TAG, "Permission result received: granted=$granted, device=${device.deviceName}")

                            try {
                                // Unregisters itself so each request leaves no receiver behind.
                                // Failures are only logged, because resuming the continuation
                                // matters more than cleanup.
                                context.unregisterReceiver(this)
                            } catch (e: Exception) {
                                Log.w(TAG, "Error unregistering receiver: ${e.message}")
                            }

                            // timeoutJob is assigned only after requestPermission returns. If a
                            // result arrived before that, timeoutJob would still be null; the
                            // timeout would later fire, find the continuation inactive, and do
                            // nothing.
                            timeoutJob?.cancel()

                            if (continuation.isActive) {
                                // The empty lambda is the onCancellation handler; nothing needs
                                // undoing if the coroutine was cancelled in the meantime.
                                continuation.resume(granted) {}
                            }
                        }
                    }
                }

                val filter = IntentFilter(ACTION_USB_PERMISSION)
                // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU), so older versions use the
                // overload without flags. Because of setPackage below, the not-exported receiver
                // can still receive the broadcast, which is explicit to this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    context.registerReceiver(receiver, filter)
                }

                // Request permission - this will show the system dialog
                val permissionIntent = PendingIntent.getBroadcast(
                    context, device.hashCode(),
                    Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // device.hashCode() is the request code, so different device objects get separate
                // PendingIntents, and FLAG_UPDATE_CURRENT refreshes an existing one. FLAG_MUTABLE
                // is needed because the system adds the grant extra to the intent before sending
                // it.
                usbManager.requestPermission(device, permissionIntent)

                Log.d(TAG, "Permission dialog should be shown now")

                // Start timeout job
                timeoutJob = CoroutineScope(Dispatchers.Main).launch {
                    // The timeout runs in its own CoroutineScope rather than in the caller's
                    // scope. It stops early only when the receiver cancels it.
                    delay(timeoutMs)
                    if (continuation.isActive) {
                        Log.w(TAG, "Permission request timeout after ${timeoutMs}ms")
                        try {
                            receiver?.let { context.unregisterReceiver(it) }
                        } catch (e: Exception) {
                            Log.w(TAG, "Error unregistering receiver on timeout: ${e.message}")
                        }
                        // Clearing the reference after unregistering means no later path in this
                        // request tries to unregister the same receiver again.
                        receiver = null
                        continuation.resume(false) {}
                    }
                }

            } catch (e: Exception) {
                // A failure while registering or requesting resumes with false after undoing the
                // registration and cancelling any timeout, so the caller never hangs on a failed
                // setup.
                Log.e(TAG, "Error requesting permission: ${e.message}")
                try {
                    receiver?.let { context.unregisterReceiver(it) }
                } catch (e2: Exception) {
                    // Ignore
                }
                timeoutJob?.cancel()
                if (continuation.isActive) continuation.resume(false) {}
            }
        }
    }

    /**
     * Write data to USB device - tries multiple methods to find the right one
     */
    suspend fun writeToDevice(
        context: Context,
        device: UsbDevice,
        data: ByteArray
    ): WriteResult {
        // Opens one connection and tries up to seven strategies in order, returning at the first
        // full write. In strategies 0 to 3 and 5, a positive but short count returns at once with
        // success false and that count, so later strategies are not tried. The finally block
        // closes the connection on every path, including returns from inside the try.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

        // First ensure we have permission
        if (!usbManager.hasPermission(device)) {
            Log.d(TAG, "No permission, requesting...")
            // Asks for permission only when it is missing; a denial or a timeout returns a failed
            // result with zero bytes.
            val granted = requestPermissionWithWait(context, device)
            if (!granted) {
                Log.w(TAG, "Permission denied")
                return WriteResult(false, "Permission denied", 0)
            }
        }

        // openDevice returns null when the device cannot be opened. The return inside run exits
        // writeToDevice, not just the block.
        val connection = usbManager.openDevice(device) ?: run {
            Log.e(TAG, "Cannot open device - may need permission")
            return WriteResult(false, "Cannot open device", 0)
        }

        Log.d(TAG, "Device opened successfully: ${device.deviceName}")

        try {
            // Debug: Print device info
            Log.i(TAG, "=== USB Device Info ===")
            Log.i(TAG, "Device: ${device.deviceName}")
            Log.i(TAG, "${"".format(device.vendorId)}, PID: ${"".format(device.productId)}")
            Log.i(TAG, "Product: ${device.productName ?: "Unknown"}")
            Log.i(TAG, "Manufacturer: ${device.manufacturerName ?: "Unknown"}")
            Log.i(TAG, "Interfaces: ${device.interfaceCount}")
            Log.i(TAG, "========================")

            // Strategy 0: claim each interface and write to every OUT endpoint
            Log.d(TAG, "Strategy 0: Direct interface access without claiming...")
            // Any OUT endpoint is tried, whatever its type, and the interface is claimed again
            // before each endpoint; force=true lets the claim detach a kernel driver. bulkTransfer
            // returns the byte count or a negative value, so only sent == data.size counts as
            // success. For example, 40 of 40 succeeds, 16 of 40 returns as partial, and -1 moves
            // on to the next endpoint.
            for (ifaceIndex in 0 until device.interfaceCount) {
                val iface = device.getInterface(ifaceIndex)
                Log.d(TAG, "Interface $ifaceIndex: class=${iface.interfaceClass}, endpoints=${iface.endpointCount}")

                for (i in 0 until iface.endpointCount) {
                    val endpoint = iface.getEndpoint(i)
                    val dir = if (endpoint.direction == UsbConstants.USB_DIR_OUT) "OUT" else ""
                    val type = when (endpoint.type) {
                        UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
                        UsbConstants.USB_ENDPOINT_XFER_CONTROL -> ""
                        UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISO"
                        UsbConstants.USB_ENDPOINT_XFER_INT -> "INT"
                        else -> "?"
                    }

                    if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                        Log.d(TAG, "  Trying direct write to $type $dir endpoint $i (maxPacket=${endpoint.maxPacketSize})...")
                        
                        val claimed = connection.claimInterface(iface, true)
                        if (claimed) {
                            Log.d(TAG, "    Interface claimed")

                            val sent = connection.bulkTransfer(endpoint, data, data.size, 5000)
                            Log.d(TAG, "    Result: $sent bytes (expected: ${data.size})")
                            if (sent == data.size) {
                                Log.i(TAG, "✅ Direct write SUCCESS: $sent bytes")
                                return WriteResult(true, "Direct write success", sent)
                            } else if (sent > 0) {
                                Log.w(TAG, "⚠ PARTIAL write: $sent/${data.size} bytes")
                                return WriteResult(false, "Partial write", sent)
                            } else {
                                Log.d(TAG, "❌ Write failed: $sent")
                            }
                        }
                    }
                }
            }

            // Strategy 1: Try all BULK OUT endpoints after claiming interfaces
            Log.d(TAG, "Strategy 1: Scanning all interfaces for BULK OUT endpoints...")
            // Claims each interface once and then tries only BULK OUT and INT OUT endpoints. After
            // a full write the interface is released before returning. When no endpoint succeeds
            // it is released before the next interface, and an interface that cannot be claimed is
            // skipped.
            for (ifaceIndex in 0 until device.interfaceCount) {
                val iface = device.getInterface(ifaceIndex)
                Log.d(TAG, "Interface $ifaceIndex: class=${iface.interfaceClass}, subclass=${iface.interfaceSubclass}, endpoints=${iface.endpointCount}")

                // Try to claim this interface for exclusive access
                val claimed = connection.claimInterface(iface, true)
                if (claimed) {
                    Log.d(TAG, "Claimed interface $ifaceIndex")

                    for (i in 0 until iface.endpointCount) {
                        val endpoint = iface.getEndpoint(i)
                        val dir = if (endpoint.direction == UsbConstants.USB_DIR_OUT) "OUT" else ""
                        val type = when (endpoint.type) {
                            UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
                            UsbConstants.USB_ENDPOINT_XFER_CONTROL -> ""
                            UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISO"
                            UsbConstants.USB_ENDPOINT_XFER_INT -> "INT"
                            else -> "?"
                        }
                        Log.d(TAG, "  Endpoint $i: type=$type, direction=$dir, maxPacketSize=${endpoint.maxPacketSize}")

                        if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                            // Try to send data
                            Log.d(TAG, "Found BULK OUT endpoint, writing data...")
                            val sent = connection.bulkTransfer(endpoint, data, data.size, 5000)
                            Log.d(TAG, "Bulk transfer result: $sent bytes (expected: ${data.size})")
                            if (sent == data.size) {
                                Log.i(TAG, "✅ BULK transfer SUCCESS: $sent bytes")
                                connection.releaseInterface(iface)
                                return WriteResult(true, "BULK transfer success", sent)
                            } else if (sent > 0) {
                                Log.w(TAG, "⚠ PARTIAL write: $sent/${data.size} bytes")
                                return WriteResult(false, "Partial write", sent)
                            } else {
                                Log.d(TAG, "❌ Write failed: $sent")
                            }
                        }

                        // An INT OUT endpoint is written with the same bulkTransfer call. A
                        // negative result falls through to the next endpoint without a log line.
                        if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                            Log.d(TAG, "Found INT OUT endpoint, trying...")
                            val sent = connection.bulkTransfer(endpoint, data, data.size, 5000)
                            if (sent == data.size) {
                                Log.i(TAG, "✅ INT transfer SUCCESS: $sent bytes")
                                connection.releaseInterface(iface)
                                return WriteResult(true, "INT transfer success", sent)
                            } else if (sent > 0) {
                                Log.w(TAG, "⚠ PARTIAL write: $sent/${data.size} bytes")
                                return WriteResult(false, "Partial write", sent)
                            }
                        }
                    }

                    // Release interface after trying endpoints
                    connection.releaseInterface(iface)
                }
            }

            // Strategy 2: Try Printer Class interface specifically
            Log.d(TAG, "Trying Printer Class interface search...")
            // Limited to class 7 interfaces and any OUT endpoint type. These endpoints may already
            // have been tried in strategies 0 and 1; this pass repeats them.
            for (ifaceIndex in 0 until device.interfaceCount) {
                val iface = device.getInterface(ifaceIndex)
                if (iface.interfaceClass == 7) { // Printer class
                    Log.d(TAG, "Found Printer Class interface $ifaceIndex")
                    if (connection.claimInterface(iface, true)) {
                        for (i in 0 until iface.endpointCount) {
                            val endpoint = iface.getEndpoint(i)
                            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                                Log.d(TAG, "Trying OUT endpoint for printer: type=${endpoint.type}")
                                val sent = connection.bulkTransfer(endpoint, data, data.size, 5000)
                                if (sent == data.size) {
                                    Log.i(TAG, "✅ Printer Class transfer SUCCESS: $sent bytes")
                                    connection.releaseInterface(iface)
                                    return WriteResult(true, "Printer class transfer", sent)
                                } else if (sent > 0) {
                                    Log.w(TAG, "⚠ PARTIAL write: $sent/${data.size} bytes")
                                    return WriteResult(false, "Partial write", sent)
                                }
                            }
                        }
                        connection.releaseInterface(iface)
                    }
                }
            }

            // Strategy 3: Try control transfer with different parameters (requestType, request, value, index)
            val controlParams = listOf(
                ControlParams(0x40, 0x03, 0, 0),
                ControlParams(0x21, 0x03, 0, 0),
                ControlParams(0x21, 0x09, 0, 1),
                ControlParams(0x21, 0x09, 0, 2),
                ControlParams(0x40, 0x02, 0, 0),
                ControlParams(0x40, 0x01, 0, 0),
                ControlParams(0x40, 0x00, 0, 0),
                ControlParams(0x02, 0x03, 0, 0),
                ControlParams(0x02, 0x09, 0, 0),
                ControlParams(0x00, 0x03, 0, 0),
                ControlParams(0x00, 0x09, 0, 0),
                ControlParams(0x41, 0x03, 0, 0),
                ControlParams(0x43, 0x03, 0, 0),
            )

            // Sends the whole payload as the data stage of a control transfer for each parameter
            // set in order, with a 2-second timeout per try. The first full count wins, and its
            // parameters appear in the result message through the string template. The same list
            // is reused in strategy 6.
            for (params in controlParams) {
                Log.d(TAG, "Trying control transfer with params: bmRequestType=0x${"".format(params.requestType)}, bRequest=0x${"".format(params.request)}")
                val sent = connection.controlTransfer(
                    params.requestType, params.request, params.value, params.index,
                    data, data.size, 2000
                )
                Log.d(TAG, "Control transfer result: $sent (expected: ${data.size})")
                if (sent == data.size) {
                    Log.i(TAG, "✅ Control transfer SUCCESS: bmRequestType=0x${"".format(params.requestType)}, bRequest=0x${"".format(params.request)}, bytes=$sent")
                    return WriteResult(true, "Control transfer success ($params)", sent)
                } else if (sent > 0) {
                    Log.w(TAG, "⚠ PARTIAL control transfer: $sent/${data.size} bytes")
                    return WriteResult(false, "Partial write", sent)
                } else {
                    Log.d(TAG, "❌ Control transfer failed: $sent")
                }
            }

            // Strategy 4: Try file descriptor direct write (bypass UsbDeviceConnection)
            Log.d(TAG, "Trying file descriptor write...")
            try {
                // Gets the connection's file descriptor by reflection, calling a declared method
                // on the connection's runtime class, and writes the raw bytes through a
                // FileOutputStream. Any reflection or IO failure is caught and logged. Success is
                // assumed once write returns, and data.size is reported. An invalid descriptor
                // falls through to strategy 5.
                val fd = connection.javaClass.getDeclaredMethod("getFileDescriptor").invoke(connection) as FileDescriptor
                if (fd.valid()) {
                    Log.d(TAG, "Got valid file descriptor, trying direct write...")
                    val out = FileOutputStream(fd)
                    out.write(data)
                    out.flush()
                    out.close()
                    Log.i(TAG, "File descriptor write SUCCESS")
                    return WriteResult(true, "FD write success", data.size)
                }
            } catch (e: Exception) {
                Log.d(TAG, "File descriptor write failed: ${e.message}")
            }

            // Strategy 5: Try USB Printer vendor-specific interface
            Log.d(TAG, "Trying USB Printer vendor-specific interfaces...")
            // Uses the same full and partial rules as the bulk strategies above, trying every OUT
            // endpoint of each matching interface. Interfaces that cannot be claimed are skipped.
            for (ifaceIndex in 0 until device.interfaceCount) {
                val iface = device.getInterface(ifaceIndex)
                // Check for vendor-specific class (255) or printer class (7)
                if (iface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC ||
                    iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                    if (connection.claimInterface(iface, true)) {
                        Log.d(TAG, "Claimed vendor-specific/printer interface $ifaceIndex")
                        for (i in 0 until iface.endpointCount) {
                            val endpoint = iface.getEndpoint(i)
                            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                                val sent = connection.bulkTransfer(endpoint, data, data.size, 5000)
                                if (sent == data.size) {
                                    Log.i(TAG, "✅ Vendor interface write SUCCESS: $sent bytes")
                                    connection.releaseInterface(iface)
                                    return WriteResult(true, "Vendor interface write", sent)
                                } else if (sent > 0) {
                                    Log.w(TAG, "⚠ PARTIAL write: $sent/${data.size} bytes")
                                    return WriteResult(false, "Partial write", sent)
                                }
                            }
                        }
                        connection.releaseInterface(iface)
                    }
                }
            }

            // Strategy 6: Try USB-to-Serial with baud rate initialization
            val isUsbSerial = isUsbToSerial(device)
            // Runs only when isUsbToSerial matches the vendor ID. For each rate it sends two
            // vendor requests with no data and ignores their results. The second request splits
            // the rate into low and high bytes: 9600 = 0x2580 gives value 0x80 and index 0x25. It
            // then retries the controlParams list and returns success for the first non-negative
            // count.
            if (isUsbSerial) {
                Log.d(TAG, "Detected USB-to-Serial device, trying serial initialization...")
                // Common baud rates for printers
                val baudRates = listOf(9600, 19200, 38400, 57600, 115200)
                for (baudRate in baudRates) {
                    connection.controlTransfer(
                        0x40, // bmRequestType
                        0x1E, // bRequest
                        baudRate,
                        0,    // index
                        null,
                        0,
                        100
                    )
                    connection.controlTransfer(
                        0x40,
                        0x24,
                        baudRate and 0xFF,
                        (baudRate shr 8) and 0xFF,
                        null,
                        0,
                        100
                    )
                    Log.d(TAG, "Baud rate $baudRate setup attempted")
                }

                // Now try to write with control transfer again
                for (params in controlParams) {
                    val sent = connection.controlTransfer(
                        params.requestType, params.request, params.value, params.index,
                        data, data.size, 2000
                    )
                    if (sent >= 0) {
                        Log.i(TAG, "Control transfer after serial init SUCCESS: $sent bytes")
                        return WriteResult(true, "Control transfer after serial init", sent)
                    }
                }
            }

            // Reached when no strategy produced an accepted write, including the case where the
            // device is not on the serial list and so skips strategy 6.
            Log.w(TAG, "All write strategies failed")
            return WriteResult(false, "All write strategies failed", 0)

        } catch (e: Exception) {
            // An unexpected exception becomes a failed result with zero bytes, and the finally
            // block still closes the connection.
            Log.e(TAG, "Error writing to device: ${e.message}", e)
            return WriteResult(false, "Exception: ${e.message}", 0)
        } finally {
            try {
                connection.close()
            } catch (closeError: Exception) {
                Log.e(TAG, "Error closing connection: ${closeError.message}")
            }
        }
    }

    // Check if device might be a USB-to-Serial chip
    private fun isUsbToSerial(device: UsbDevice): Boolean {
        // Decides by vendor ID alone, against this inline list. Product ID and interface class are
        // not consulted, so any device from these vendors enters strategy 6.
        val serialVids = listOf(
            0x067B, // Prolific
            0x1A86, // CH340/CH341
            0x0403, // FTDI
            0x10C4, // CP210x
            0x12D1
        )
        return device.vendorId in serialVids
    }

    /**
     * 打开钱箱：在每个可用接口上依次发送多种 ESC/POS 钱箱命令
     */
    suspend fun openCashDrawer(context: Context, device: UsbDevice): Boolean {
        // Returns true when at least one command was fully written on some interface. That only
        // shows the bytes left the host, not that a drawer opened. A permission denial, a failed
        // open, or an exception returns false, and the connection is closed in finally.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

        Log.d(TAG, "=== Opening cash drawer ===")
        Log.d(TAG, "Device: VID=${"".format(device.vendorId)}, PID=${"".format(device.productId)}, Name=${device.productName}")

        // Request permission
        if (!usbManager.hasPermission(device)) {
            Log.d(TAG, "Requesting USB permission for cash drawer...")
            val granted = requestPermissionWithWait(context, device)
            if (!granted) {
                Log.e(TAG, "USB permission denied")
                return false
            }
        }

        val connection = usbManager.openDevice(device) ?: run {
            Log.e(TAG, "Cannot open USB device")
            return false
        }

        try {
            Log.i(TAG, "USB device opened successfully")

            // ESC @ 初始化命令，用于唤醒打印机
            val wakeupCmd = byteArrayOf(ESC, 0x40) // ESC @ initialize printer

            // Only vendor 0x2D37 gets the four combined commands, and they go at the front of the
            // list so they are tried first.
            val isXPrinter = device.vendorId == 0x2D37
            val isXingGuang = device.vendorId == 0x1FC9

            // 依次尝试的钱箱命令
            val drawerAttempts = mutableListOf<Pair<String, ByteArray>>()

            // ===== VID 0x2D37：ESC @ + ESC p m t1 t2 合体命令 =====
            if (isXPrinter) {
                // ESC @ + ESC p m t1 t2 (合体命令)
                // m: 0 = Pin2, 1 = Pin5; t1: on time, t2: off time (单位: 2ms)
                drawerAttempts.add(Pair("XPrinter-合体Init+Pin2-500ms", byteArrayOf(ESC, 0x40, ESC, 0x70, 0, 50, 50)))
                // Each array is ESC @ followed by ESC p, where 0x70 is the p byte, then m, t1 and
                // t2 as the note above describes. The 300ms variants differ only in t1 = t2 = 30
                // instead of 50.
                drawerAttempts.add(Pair("XPrinter-合体Init+Pin5-500ms", byteArrayOf(ESC, 0x40, ESC, 0x70, 1, 50, 50)))
                
                // 较短延时版本
                drawerAttempts.add(Pair("XPrinter-合体Init+Pin2-300ms", byteArrayOf(ESC, 0x40, ESC, 0x70, 0, 30, 30)))
                drawerAttempts.add(Pair("XPrinter-合体Init+Pin5-300ms", byteArrayOf(ESC, 0x40, ESC, 0x70, 1, 30, 30)))
            }

            drawerAttempts.add(Pair("旭荣-Pin5-120ms", byteArrayOf()))
            drawerAttempts.add(Pair("旭荣-Pin2-120ms", byteArrayOf()))

            // These are written in decimal: 64 = 0x40 and 112 = 0x70, the same ESC @ + ESC p
            // layout. byteArrayOf takes signed Byte values, so a final unsigned byte above 127
            // must be written as a negative number.
            drawerAttempts.add(Pair("", byteArrayOf(ESC, 64, ESC, 112, 1, 60, -1)))  // -1 = 255
            drawerAttempts.add(Pair("", byteArrayOf(ESC, 64, ESC, 112, 0, 60, -1)))

            drawerAttempts.add(Pair("", byteArrayOf()))
            drawerAttempts.add(Pair("", byteArrayOf()))

            drawerAttempts.add(Pair("Pin5-标准(250ms)", byteArrayOf()))
            drawerAttempts.add(Pair("Pin2-标准(250ms)", byteArrayOf()))
            drawerAttempts.add(Pair("Pin5-长脉冲(500ms)", byteArrayOf()))
            drawerAttempts.add(Pair("Pin2-长脉冲(500ms)", byteArrayOf()))
            
            // Because these start with ESC followed by 64, they skip the separate wake-up send in
            // the loop below, the same way the 0x2D37 commands do.
            drawerAttempts.add(Pair("", byteArrayOf(ESC, 64, ESC, 112, 1, 25, -6)))  // -6 = 250
            drawerAttempts.add(Pair("", byteArrayOf(ESC, 64, ESC, 112, 0, 25, -6)))
            
            drawerAttempts.add(Pair("Pin5-中脉冲(150ms)", byteArrayOf()))
            drawerAttempts.add(Pair("Pin2-中脉冲(150ms)", byteArrayOf()))
            drawerAttempts.add(Pair("Pin5-200ms", byteArrayOf()))
            drawerAttempts.add(Pair("Pin2-200ms", byteArrayOf()))
            drawerAttempts.add(Pair("Pin5-短脉冲(100ms)", byteArrayOf()))
            drawerAttempts.add(Pair("Pin2-短脉冲(100ms)", byteArrayOf()))
            drawerAttempts.add(Pair("Pin5-超短(50ms)", byteArrayOf()))
            drawerAttempts.add(Pair("Pin2-超短(50ms)", byteArrayOf()))

            // The counters and the name list are summed across all interfaces and feed only the
            // summary log and the return value.
            var successCount = 0
            var successfulAttempts = mutableListOf<String>()
            var totalAttempts = 0

            // Every claimable interface with an OUT endpoint receives the whole attempt list. With
            // the 20 common attempts, plus 4 for vendor 0x2D37, two such interfaces mean 40 or 48
            // sends. Only the first OUT endpoint found on each interface is used.
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                Log.d(TAG, "Trying interface $i: class=${intf.interfaceClass}, endpoints=${intf.endpointCount}")

                // The finally block releases each claimed interface even when a send or a delay
                // throws, before the outer catch turns the exception into false.
                if (connection.claimInterface(intf, true)) {
                    try {
                        // Find OUT endpoint once per interface
                        var outEndpoint: UsbEndpoint? = null
                        for (k in 0 until intf.endpointCount) {
                            val ep = intf.getEndpoint(k)
                            if (ep.direction == UsbConstants.USB_DIR_OUT) {
                                outEndpoint = ep
                                break
                            }
                        }

                        if (outEndpoint != null) {
                            Log.d(TAG, "Found OUT endpoint: maxPacketSize=${outEndpoint.maxPacketSize}, address=${outEndpoint.address}")

                            for ((methodName, command) in drawerAttempts) {
                                totalAttempts++
                                
                                Log.d(TAG, ">>> [$totalAttempts] $methodName (${command.size} bytes)")
                                Log.d(TAG, "    HEX: ${command.joinToString(" ") { "%02X".format(it) }}")
                                
                                // 合体命令 (ESC @ + ESC p) 自带初始化；其余命令先发送 ESC @ 唤醒打印机
                                if (!(command.size >= 2 && command[0] == ESC && command[1] == 0x40.toByte())) {
                                    // The wake-up result is ignored, and the 50 ms pause separates
                                    // it from the command that follows.
                                    connection.bulkTransfer(outEndpoint, wakeupCmd, wakeupCmd.size, 1000)
                                    delay(50)
                                }
                                
                                // The timeout is 1 second per command. Only a full count is
                                // recorded as sent, and each success adds an 800 ms wait, so 24
                                // successes on one interface take at least 19.2 s.
                                val written = connection.bulkTransfer(outEndpoint, command, command.size, 1000)
                                if (written == command.size) {
                                    Log.i(TAG, "    ✅ SENT: $written bytes")
                                    successCount++
                                    successfulAttempts.add(methodName)
                                    // 成功发送后等待 800ms 再发下一条
                                    delay(800)
                                } else if (written >= 0) {
                                    // Short writes are only logged; they do not count toward the
                                    // true return value.
                                    Log.w(TAG, "    ⚠ PARTIAL: $written/${command.size} bytes")
                                } else {
                                    Log.d(TAG, "    ❌ FAILED: $written")
                                }
                            }
                        } else {
                            Log.d(TAG, "No OUT endpoint found on interface $i")
                        }
                    } finally {
                        connection.releaseInterface(intf)
                    }
                } else {
                    Log.d(TAG, "Cannot claim interface $i, skipping")
                }
            }

            Log.i(TAG, "==========================================")
            Log.i(TAG, "Summary: $totalAttempts attempts, $successCount sent OK")
            Log.i(TAG, "Successful commands: $successfulAttempts")
            Log.i(TAG, "==========================================")
            
            // The troubleshooting hints are logged only when something was sent, since a false
            // return already means nothing was.
            if (successCount > 0) {
                Log.i(TAG, "Commands were sent to printer. If drawer didn't open:")
                Log.i(TAG, "1. Check if cash drawer is connected to THIS printer")
                Log.i(TAG, "2. Check if printer has power")
                Log.i(TAG, "3. Try another printer port (Pin2 vs Pin5)")
            }
            return successCount > 0

        } catch (e: Exception) {
            Log.e(TAG, "Exception: ${e.message}")
            return false
        } finally {
            connection.close()
        }
    }

    /**
     * Open developer settings (USB options)
     */
    fun openUsbSettings(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the settings screen. Failures,
        // such as no activity handling the intent, are logged and swallowed, so the caller gets no
        // signal.
        try {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            Log.d(TAG, "Opened USB settings")
        } catch (e: Exception) {
            Log.e(TAG, "Cannot open USB settings: ${e.message}")
        }
    }

    /**
     * Get device info string
     */
    fun formatDeviceInfo(device: UsbDevice): String {
        // Builds a one-line summary of IDs, interface count and device name without opening the
        // device, so it needs no permission.
        return "${"".format(device.vendorId)}, PID=${"".format(device.productId)}, Interfaces=${device.interfaceCount}, Name=${device.deviceName}"
    }

    /**
     * Each getter returns the private list instance itself as a read-only List, so callers see the
     * same keyword and vendor data the finders use.
     */
    fun getALL_SUPPORTED_VIDS() = ALL_SUPPORTED_VIDS
    fun getLABEL_PRINTER_NAMES() = LABEL_PRINTER_NAMES
    fun getLABEL_PRINTER_VIDS() = LABEL_PRINTER_VIDS
    fun getRECEIPT_PRINTER_NAMES() = RECEIPT_PRINTER_NAMES
}
