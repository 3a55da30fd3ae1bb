package com.selvolix.weighingscale.service

/**
 * USB 打印机设备信息
 */
data class UsbPrinterInfo(
  val name: String,
  val type: PrinterUsage,
  val vendorId: Int = 0,
  val productId: Int = 0,
  val devicePath: String = "",
)
