package com.selvolix.weighingscale.test

import android.hardware.usb.UsbDevice

/**
 * USB设备枚举器
 */
class DeviceEnumerator {

    /**
     * 扫描所有USB设备
     */
    suspend fun scanUsbDevices(): List<UsbDeviceInfo> {
        // TODO: 实现USB设备扫描逻辑
        return emptyList()
    }

    /**
     * 测试设备连接
     */
    suspend fun testConnection(device: UsbDevice): ConnectionResult {
        // TODO: 实现连接测试逻辑
        return ConnectionResult(false, "Not implemented")
    }

    /**
     * 测试打印功能
     */
    suspend fun testPrinter(device: UsbDevice): TestResult {
        // TODO: 实现打印测试逻辑
        return TestResult(false, "Not implemented")
    }

    /**
     * 测试钱箱
     */
    suspend fun testCashDrawer(device: UsbDevice): TestResult {
        // TODO: 实现钱箱测试逻辑
        return TestResult(false, "Not implemented")
    }
}
