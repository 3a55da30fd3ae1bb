package com.selvolix.weighingscale.service

/**
 * Printer Configuration
 */
data class PrinterConfig(
    val type: PrinterType = PrinterType.NONE,
    val connectionType: ConnectionType = ConnectionType.NONE,
    val usbVendorId: Int = 0,
    val usbProductId: Int = 0,
    val printerName: String = "",
    val ipAddress: String = "",
    val port: Int = 9100,
    val bluetoothAddress: String = ""
) {
    /**
     * Check if this config matches a USB device by IDs or by name
     */
    fun matchesUsbDevice(vendorId: Int, productId: Int, deviceName: String): Boolean {
        // First check by VendorID/ProductID if available
        if (usbVendorId != 0 && usbProductId != 0) {
            // A mismatch on IDs doesn't reject the device; it falls through to the name check.
            if (vendorId == usbVendorId && productId == usbProductId) return true
        }
        // Then check by device name, also ignoring spaces in the configured name
        if (printerName.isNotEmpty()) {
            val configName = printerName.lowercase()
            val actualName = deviceName.lowercase()
            // Case-insensitive; config "XP 58" also matches device "xp58-usb". Spaces are stripped
            // only from the configured name.
            return actualName.contains(configName) || actualName.contains(configName.replace(" ", ""))
        }
        // Reached when IDs don't match and no name is configured.
        return false
    }
}
