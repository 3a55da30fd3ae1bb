package com.selvolix.weighingscale.service

/**
 * Information about a USB device and whether it is connected.
 */
data class DeviceInfo(
    val type: DeviceType,
    val name: String,
    val connected: Boolean,
    val vid: Int = 0,
    val pid: Int = 0,
)
