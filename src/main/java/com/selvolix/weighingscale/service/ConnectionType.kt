package com.selvolix.weighingscale.service

/**
 * 连接类型枚举
 */
enum class ConnectionType {
    /**
     * Ordinals follow declaration order, so NONE is 0 and NETWORK is 3.
     */
    NONE,       // 未连接
    USB,        // USB 连接
    BLUETOOTH,  // 蓝牙连接
    NETWORK     // 网络连接
}
