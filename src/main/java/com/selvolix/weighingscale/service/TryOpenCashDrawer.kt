/*
 * Tries to open the cash drawer over USB by picking one device and writing drawer-kick bytes to
 * it, stopping at the first write that reports success. The device is chosen in this order: the
 * device matching 0x303A:0x1001, then the receipt printer lookup, then the cached
 * detectedUsbDevice, then the first device with a printer-class interface. Up to three writes then
 * go to that same device. True means some write succeeded, not that the drawer opened.
 */
package com.selvolix.weighingscale.service

import android.util.Log

/**
 * 钱箱开启 — 三层递进策略
 *
 * 策略:
 *   Layer 1 (ESC p): 发送标准钱箱命令 ESC p 0 60 255
 *   Layer 2 (小票+钱箱): 发送附带钱箱命令的微型小票
 *   Layer 3 (ESC p): 兜底再次发送标准钱箱命令
 *
 * 每层都检查 writeToDevice 的返回值，成功即停止。
 */
suspend fun ReceiptPrinterService.tryOpenCashDrawer(): Boolean {
    Log.i(TAG, "============================================")
    Log.i(TAG, "== 钱箱控制开始（3层递进策略）==")
    Log.i(TAG, "============================================")

    // Step 0: 枚举所有USB设备（诊断用）
    Log.i(TAG, "[步骤0] 枚举所有USB设备...")
    // This map feeds the diagnostic log and the printer-class scan below. If it is empty, the
    // method returns false before any lookup, so the cached device is never tried.
    val devices = UsbCommunicationUtils.getAllDevices(context)
    if (devices.isEmpty()) {
        Log.e(TAG, "❌ 致命错误: 未检测到任何USB设备!")
        Log.e(TAG, "   请检查:")
        Log.e(TAG, "      1. USB线是否物理连接到打印机")
        Log.e(TAG, "      2. 打印机是否已开机")
        Log.e(TAG, "      3. Android是否处于USB Host模式(可能需要OTG线)")
        return false
    }
    Log.i(TAG, "   ✓ 找到 ${devices.size} 个USB设备:")
    for ((name, device) in devices) {
        Log.i(TAG, "    - $name: ${device.productName ?: "Unknown"} " +
                "(VID=${String.format("0x%04X", device.vendorId)}, " +
                "PID=${String.format("0x%04X", device.productId)}, " +
                "接口数=${device.interfaceCount})")
    }
    AppLogCollector.i(TAG, "[钱箱] 打印机路径枚举到 ${devices.size} 个USB设备: ${devices.map { "${it.value.productName ?: "?"}(0x${String.format("%04X", it.value.vendorId)}:0x${String.format("%04X", it.value.productId)})" }.joinToString(", ")}")

    // Step 0.5: 优先选用 ESP32 钱箱驱动盒(VID=0x303A PID=0x1001)
    var printer = devices.values.firstOrNull { it.vendorId == 0x303A && it.productId == 0x1001 }
    // When this matches, the receipt printer lookup is skipped entirely.
    if (printer != null) {
        Log.i(TAG, "[步骤0.5] ✓ 优先选中 ESP32 钱箱驱动盒: ${printer.productName}, " +
                "VID=0x303A PID=0x1001 [C3-303A]")
        AppLogCollector.i(TAG, "[钱箱] 步骤0.5 选中ESP32钱箱驱动盒(0x303A:0x1001) [C3-303A]")
    } else {
        // Step 1: 查找小票打印机
        printer = UsbCommunicationUtils.findReceiptPrinterDevice(context)
    }
    if (printer == null) {
        Log.w(TAG, "[步骤1] 未找到外接钱箱打印机，回退 detectedUsbDevice...")
        // 回退方案：使用已缓存的设备
        printer = detectedUsbDevice
        // detectedUsbDevice may also be null, which leaves the printer-class scan below as the
        // last source.
        if (printer != null) {
            Log.i(TAG, "[步骤1] 使用已缓存设备: ${printer.productName} VID=0x${String.format("%04X", printer.vendorId)}")
        }
    } else {
        Log.i(TAG, "[步骤1] 找到钱箱专用外接打印机: ${printer.productName} VID=0x${String.format("%04X", printer.vendorId)}")
    }

    // 【关键兜底】如果上面都没找到，直接扫描所有 USB 设备找第一个打印机类设备
    if (printer == null) {
        Log.w(TAG, "findPrinterDevice 没找到已知打印机，兜底扫描所有 USB Printer Class 设备...")
        // Takes the first device, in map iteration order, that has any interface of class
        // USB_CLASS_PRINTER. The inner break only leaves the interface loop.
        for ((name, device) in devices) {
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                if (iface.interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_PRINTER) {
                    Log.i(TAG, "兜底找到 Printer Class 设备: ${device.productName ?: name} (VID=0x${String.format("%04X", device.vendorId)})")
                    printer = device
                    break
                }
            }
            // Stops the outer loop as well; otherwise a later printer-class device could replace
            // the first match.
            if (printer != null) break
        }
        if (printer == null) {
            Log.e(TAG, "钱箱控制中止: 找不到任何 USB 打印机")
            return false
        }
        Log.i(TAG, "将使用兜底设备尝试开钱箱...")
    }

    // 诊断: 打印设备信息
    Log.i(TAG, "[诊断] 设备接口信息:")
    // Diagnostics only: logs every interface and endpoint with its direction and transfer type,
    // and does not change which device is used.
    for (i in 0 until printer.interfaceCount) {
        val iface = printer.getInterface(i)
        Log.i(TAG, "  接口$i: class=${iface.interfaceClass}, endpoints=${iface.endpointCount}")
        for (j in 0 until iface.endpointCount) {
            val ep = iface.getEndpoint(j)
            val dir = if (ep.direction == android.hardware.usb.UsbConstants.USB_DIR_OUT) "OUT" else "IN"
            val type = when (ep.type) {
                android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "CTRL"
                android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISO"
                android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
                android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT -> "INT"
                else -> "?"
            }
            Log.i(TAG, "    端点$j: $type $dir maxPkt=${ep.maxPacketSize}")
        }
    }

    // Layer 1: 纯标准钱箱命令（单次脉冲）
    Log.i(TAG, "== 第1层: 发送纯标准钱箱命令(ESC p 0 60 255，单次脉冲) ==")
    val layer1 = byteArrayOf(
        0x1B,                   // ESC
        0x70,                   // 'p'
        0x00,                   // 引脚 0
        0x3C,                   // ON 时间 = 60
        0xFF.toByte()           // OFF 时间 = 255
    )
    // Success means the bytes were written, so a kick the drawer ignores still makes the method
    // return true.
    val r1 = UsbCommunicationUtils.writeToDevice(context, printer, layer1)

    if (r1.success) {
        Log.i(TAG, "第1层成功: 标准钱箱命令已写入，钱箱应已弹出！")
        AppLogCollector.i(TAG, "[钱箱] 打印机第1层(纯标准命令 ESC p 0 60 255)已写入USB: ${printer.productName}（写成功≠钱箱弹开）")
        return true
    }

    Log.w(TAG, "第1层失败: ${r1.message}，继续第2层...")
    AppLogCollector.w(TAG, "[钱箱] 打印机第1层失败: ${r1.message}")

    // Layer 2: 微型真实小票（打印+钱箱命令一起发）
    Log.i(TAG, "== 第2层: 尝试微型真实小票 ==")
    // Reached only when layer 1's write failed; it reuses the same device without choosing it
    // again.
    val layer2 = buildMiniReceiptWithDrawer()
    val r2 = UsbCommunicationUtils.writeToDevice(context, printer, layer2)

    if (r2.success) {
        Log.i(TAG, "第2层成功: 微型真实小票，钱箱应已弹出！")
        AppLogCollector.i(TAG, "[钱箱] 打印机第2层(微型小票)已写入USB: ${printer.productName}")
        return true
    }

    Log.w(TAG, "第2层失败: ${r2.message}，继续第3层...")
    AppLogCollector.w(TAG, "[钱箱] 打印机第2层失败: ${r2.message}")

    // Layer 3: 兜底发送标准钱箱命令
    Log.i(TAG, "== 第3层: 兜底发送标准钱箱命令（单次脉冲） ==")
    // Byte for byte the same as layer1 and sent to the same device, so this only helps if a
    // repeated write succeeds where the first failed.
    val fallback = byteArrayOf(0x1B, 0x70, 0x00, 0x3C, 0xFF.toByte())
    val r3 = UsbCommunicationUtils.writeToDevice(context, printer, fallback)

    // Unlike layers 1 and 2, success here is logged only to Log, not to AppLogCollector.
    if (r3.success) {
        Log.i(TAG, "第3层成功: 标准命令，钱箱应已弹出！")
        return true
    }

    Log.w(TAG, "第3层失败: ${r3.message}")
    Log.e(TAG, "钱箱控制失败: 3层策略全部失败")
    return false
}
