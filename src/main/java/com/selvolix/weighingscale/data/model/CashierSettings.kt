/*
 * Holds one immutable snapshot of branch, cashier login, rounding, scale, printer, cash drawer,
 * server sync, auto-lock and customer display settings. Every property has a default, so
 * CashierSettings() with no arguments builds a complete configuration. As a data class it gets
 * equals, copy and componentN, so a caller changes a setting by copying with the new value rather
 * than mutating.
 */
package com.selvolix.weighingscale.data.model

/**
 * The generated toString lists every property, including the password hash and the remembered
 * password. The receipt printer's vid and pid default to -1, while the label printer's default to
 * 0x1FC9 and 0x0000. The colour defaults carry no alpha byte, so white is 0xFFFFFF, which is
 * 16777215.
 */
data class CashierSettings(
    val branchId: String = "",
    val branchName: String = "",
    val registerNo: String = "01",
    val cashierId: String = "",
    val cashierName: String = "",
    val cashierPasswordHash: String = "",
    val authToken: String = "",
    val rememberLogin: Boolean = false,
    val rememberedPassword: String = "",

    val roundingEnabled: Boolean = true,
    val roundingType: RoundingType = RoundingType.AUTO,
    val autoPrintReceipt: Boolean = true,
    val autoOpenDrawer: Boolean = true,
    val autoMemberSearch: Boolean = false,
    val autoPrintLabel: Boolean = true,

    val scaleEnabled: Boolean = true,
    val scalePort: String = "ttyS4",
    val scaleBaudRate: Int = 9600,

    val receiptPrinterEnabled: Boolean = true,
    val receiptPrinterName: String = "旭荣",
    val receiptPrinterIp: String = "192.168.1.100",
    val receiptPrinterPort: Int = 9100,
    val receiptPrinterVid: Int = -1,
    val receiptPrinterPid: Int = -1,

    val labelPrinterEnabled: Boolean = true,
    val labelPrinterName: String = "Xprinter",
    val labelPrinterVid: Int = 0x1FC9,
    val labelPrinterPid: Int = 0x0000,
    val labelPrinterIp: String = "192.168.1.101",
    val labelPrinterPort: Int = 9100,

    val serverUrl: String = "",
    val syncInterval: Int = 300,

    val cashDrawerEnabled: Boolean = true,
    val cashDrawerPort: String = "ttyUSB0",
    val cashDrawerBaudRate: Int = 9600,

    val customerDisplayEnabled: Boolean = true,
    val dualScreenEnabled: Boolean = true,

    val autoLockEnabled: Boolean = false,
    val autoLockTimeout: Int = 300,

    val showDateTime: Boolean = true,
    val showNetworkStatus: Boolean = true,
    val showPrinterStatus: Boolean = true,
    val scalePriorityFirst: Boolean = false,
    val customerDisplayBackgroundColor: Int = 0x000000,
    val customerDisplayTextColor: Int = 0xFFFFFF,
    val customerDisplayClearOnFinish: Boolean = false
)
