package com.selvolix.weighingscale.test

import android.hardware.usb.UsbDevice

/**
 * USB设备信息
 */
data class UsbDeviceInfo(
    val device: UsbDevice,
    val vid: Int,
    val pid: Int,
    val name: String,
    val type: DeviceType,
    val possibleBrand: String
)
