package com.selvolix.weighingscale.service

import android.hardware.usb.UsbDevice

/**
 * USB 打印机设备信息数据类
 */
data class UsbPrinterDevice(
  /** 原始 USB 设备路径/名称 */
  val deviceName: String,
  /** USB 设备的产品名称（可能为空） */
  val productName: String,
  /** USB 设备的厂商名称（可能为空） */
  val manufacturerName: String,
  /** USB 厂商 ID (VID) */
  val vendorId: Int,
  /** USB 产品 ID (PID) */
  val productId: Int,
  /** USB 配置中的接口数量 */
  val interfaceCount: Int,
  /** USB 设备对象 */
  val device: UsbDevice? = null,
) {
  /**
   * 获取用于显示的打印机友好名称
   */
  fun getDisplayName(): String {
    // Product name wins, then manufacturer name, then a fixed label. Empty and the literal
    // "Unknown" both count as missing.
    if (productName.isNotEmpty() && productName != "Unknown") {
      return productName
    }
    if (manufacturerName.isNotEmpty() && manufacturerName != "Unknown") {
      return manufacturerName
    }
    return "USB打印机"
  }

  /**
   * 获取 VID/PID 字符串
   */
  fun getVidPid(): String {
    // Upper-case hex, zero-padded to four digits. For example, vendorId 1155 and productId 22336
    // give "VID=0483, PID=5740".
    return "VID=${String.format("%04X", vendorId)}, PID=${String.format("%04X", productId)}"
  }
}
