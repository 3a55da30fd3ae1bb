/*
 * Reports through the callback whether detectedUsbDevice is set, and names that device when it is.
 */
package com.selvolix.weighingscale.service

/**
 * 通过回调返回重新检测USB打印机的结果。
 */
internal suspend fun ReceiptPrinterService.reportDetectResult(callback: (Boolean, String) -> Unit) {
    val device = detectedUsbDevice
    if (device != null) {
        callback(true, "设备已重新检测: ${device.deviceName}")
    } else {
        callback(false, "未检测到USB打印机")
    }
}
