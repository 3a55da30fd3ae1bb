/*
 * Immutable record of one USB device's identity, printer-class flag and interface classes.
 */
package com.selvolix.weighingscale.ui.pages

/**
 * serialNumber is the only field with a default, so it may be omitted.
 */
data class UsbDeviceInfo(
    val deviceName: String, val productName: String, val manufacturerName: String,
    val vendorId: Int, val productId: Int, val isPrinterClass: Boolean,
    val interfaceClasses: String, val serialNumber: String = ""
)
