/*
 * Bundles a serial device path with its line settings, each given a default value.
 */
package com.selvolix.weighingscale.service

data class SerialConfig(
    val devicePath: String = "/dev/ttyUSB0",
    val baudRate: Int = 9600,      // 波特率
    val dataBits: Int = 8,          // 数据位
    val stopBits: Int = 1,          // 停止位
    val parity: Int = 0             // 校验位
)
