package com.selvolix.weighingscale.ui.main

/**
 * Unknown means no check has run yet; NotConfigured is kept apart from a failed connection.
 */
enum class ServerStatus {
    Unknown,      // 未检测
    Checking,     // 检测中
    Connected,    // 已连接
    Disconnected, // 连接失败
    NotConfigured // 未配置
}
