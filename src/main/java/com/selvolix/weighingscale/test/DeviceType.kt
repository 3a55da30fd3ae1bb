/*
 * Sorts a USB device as printer, cash drawer or unknown.
 */
package com.selvolix.weighingscale.test

/**
 * 设备类型枚举
 */
enum class DeviceType {
    PRINTER,
    CASH_DRAWER,
    UNKNOWN
}
