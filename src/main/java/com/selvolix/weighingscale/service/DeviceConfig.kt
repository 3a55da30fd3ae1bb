package com.selvolix.weighingscale.service

/**
 * Device configuration.
 */
data class DeviceConfig(
    val scannerEnabled: Boolean = true,
    val receiptPrinter: PrinterConfig? = null,
    val labelPrinter: PrinterConfig? = null,
    val cashDrawerEnabled: Boolean = true,
    val customerDisplayEnabled: Boolean = true,
    val cashDrawerSerialConfig: SerialConfig? = null,
)
