/*
 * Groups USB communication helpers under one shared log tag.
 */
package com.selvolix.weighingscale.test

import android.content.Context
import android.hardware.usb.UsbDevice

/**
 * USB通信工具类
 */
object UsbCommunicationUtils {

    /**
     * Public constant, so callers can log under the same tag.
     */
    const val TAG = "UsbCommUtils"

    /**
     * 请求设备权限并等待结果
     */
    suspend fun requestPermissionWithWait(context: Context, device: UsbDevice): Boolean {
        // TODO: 实现权限请求逻辑
        return false
    }
}
