/*
 * Finds serial-like device nodes by listing /dev and matching each file name against a prefix
 * list. For each match it records a type guessed from the name, plus the file's existence and
 * read/write flags at scan time. scanUsbToSerialPorts narrows that scan to the USB and ACM types,
 * and testSerialPort checks access for a single path. The remaining helpers turn a scan result or
 * a USB vendor/product pair into display text. The object keeps no state between calls, so every
 * scan reads /dev afresh.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.util.Log
import java.io.File

/**
 * 串口设备枚举器
 * 用于扫描和获取可用的串口设备列表
 */
object SerialPortEnumerator {

    private const val TAG = "SerialPortEnumerator"

    /**
     * 串口设备信息
     */
    data class SerialPortInfo(
        val path: String,           // 设备路径，如 /dev/ttyUSB0
        val name: String,           // 设备名称，如 ttyUSB0
        val type: SerialPortType,   // 串口类型
        val exists: Boolean,        // 设备是否存在
        val canRead: Boolean,       // 是否可读
        val canWrite: Boolean       // 是否可写
    )

    /**
     * 串口类型枚举
     */
    enum class SerialPortType {
        /**
         * These are the values determineSerialPortType can return; UNKNOWN covers any name its
         * branches don't match.
         */
        USB_TO_SERIAL,      // USB转串口 (ttyUSB*)
        ACM,                // CDC/ACM 设备 (ttyACM*)
        HARDWARE,           // 硬件串口 (ttyS*)
        VIRTUAL,            // 虚拟串口 (vserial, gserial 等)
        BLUETOOTH,          // 蓝牙串口 (rfcomm*)
        UNKNOWN             // 未知类型
    }

    /**
     * 串口设备前缀列表
     */
    private val SERIAL_PORT_PREFIXES = listOf(
        "ttyUSB",           // USB转串口设备
        "ttyACM",           // USB CDC/ACM 设备
        "ttyS",             // 硬件串口
        "ttyO",             // OMAP 串口
        "ttyHS",            // 高速串口
        "ttyMSM",           // Qualcomm MSM 串口
        "ttyHSL",           // Qualcomm 高速串口
        "s3c2410_serial",   // Samsung 串口
        "mxc",              // Freescale 串口
        "vserial",          // 虚拟串口
        "rfcomm",           // 蓝牙串口
        "gserial",          // 一些 ARM 设备使用
        "tty"               // 其他 tty 设备
    )

    /**
     * 扫描系统中所有可用的串口设备
     *
     * @param context Android应用上下文
     * @return 串口设备信息列表
     */
    fun scanSerialPorts(context: Context): List<SerialPortInfo> {
        val ports = mutableListOf<SerialPortInfo>()

        Log.d(TAG, "开始扫描串口设备...")

        // 枚举 /dev 目录下的所有串口设备
        val devDir = File("/dev")
        if (devDir.exists() && devDir.isDirectory) {
            // listFiles gives null when the directory can't be read, so an unreadable /dev yields
            // an empty result instead of an exception.
            val devFiles = devDir.listFiles() ?: emptyArray()
            Log.d(TAG, "在 /dev 目录下发现 ${devFiles.size} 个文件")

            for (file in devFiles) {
                // 检查文件名是否匹配任何串口前缀
                val fileName = file.name.lowercase()
                // Prefixes are tried in list order and the first match breaks out, so each file is
                // added at most once. Both sides are lowercased, so "TTYUSB0" matches "ttyUSB".
                // Because "tty" comes last, it catches any remaining tty node, e.g. "tty1".
                for (prefix in SERIAL_PORT_PREFIXES) {
                    if (fileName.startsWith(prefix.lowercase())) {
                        // Existence and permission flags are snapshots taken now. The type is
                        // derived from the original-case name, which determineSerialPortType
                        // compares ignoring case.
                        val portInfo = SerialPortInfo(
                            path = file.absolutePath,
                            name = file.name,
                            type = determineSerialPortType(file.name),
                            exists = file.exists(),
                            canRead = file.canRead(),
                            canWrite = file.canWrite()
                        )

                        ports.add(portInfo)
                        Log.d(TAG, "发现串口设备: ${portInfo.path}")
                        Log.d(TAG, "  - 类型: ${portInfo.type}")
                        Log.d(TAG, "  - 可读: ${portInfo.canRead}, 可写: ${portInfo.canWrite}")
                        break  // 找到匹配的前缀后退出循环
                    }
                }
            }
        } else {
            // When /dev is missing or not a directory, the empty list is returned early and the
            // completion log is skipped.
            Log.w(TAG, "/dev 目录不存在或无法访问")
            return ports
        }

        Log.d(TAG, "串口扫描完成，共发现 ${ports.size} 个串口设备")
        return ports
    }

    /**
     * 获取推荐的 USB 转串口设备
     * 专门查找 ttyUSB* 和 ttyACM* 设备
     *
     * @param context Android应用上下文
     * @return USB 转串口设备列表
     */
    fun scanUsbToSerialPorts(context: Context): List<SerialPortInfo> {
        // This runs a full scan and keeps only USB_TO_SERIAL and ACM entries, so a node such as
        // ttyS0 is dropped.
        return scanSerialPorts(context).filter {
            it.type == SerialPortType.USB_TO_SERIAL || it.type == SerialPortType.ACM
        }
    }

    /**
     * 根据设备名称判断串口类型
     *
     * @param deviceName 设备文件名，如 ttyUSB0
     * @return 串口类型
     */
    private fun determineSerialPortType(deviceName: String): SerialPortType {
        // Branches are checked top to bottom. Names accepted by the scan prefixes but not listed
        // here, such as "s3c2410_serial0", "mxc0" or "tty1", come back as UNKNOWN, while "ttyHSL1"
        // is caught by the ttyHS branch as HARDWARE.
        return when {
            deviceName.startsWith("ttyUSB", ignoreCase = true) -> SerialPortType.USB_TO_SERIAL
            deviceName.startsWith("ttyACM", ignoreCase = true) -> SerialPortType.ACM
            deviceName.startsWith("rfcomm", ignoreCase = true) -> SerialPortType.BLUETOOTH
            deviceName.startsWith("ttyS", ignoreCase = true) -> SerialPortType.HARDWARE
            deviceName.startsWith("ttyO", ignoreCase = true) -> SerialPortType.HARDWARE
            deviceName.startsWith("ttyHS", ignoreCase = true) -> SerialPortType.HARDWARE
            deviceName.startsWith("ttyMSM", ignoreCase = true) -> SerialPortType.HARDWARE
            deviceName.startsWith("vserial", ignoreCase = true) -> SerialPortType.VIRTUAL
            deviceName.startsWith("gserial", ignoreCase = true) -> SerialPortType.VIRTUAL
            else -> SerialPortType.UNKNOWN
        }
    }

    /**
     * 测试串口设备是否可以访问
     *
     * @param path 串口设备路径
     * @return true 如果设备可以正常访问
     */
    fun testSerialPort(path: String): Boolean {
        // Returns true when the node exists and at least one of read or write is allowed, so a
        // read-only port still passes. A missing path, or any exception thrown while checking,
        // gives false.
        return try {
            val file = File(path)
            if (!file.exists()) {
                Log.w(TAG, "串口不存在: $path")
                return false
            }

            Log.d(TAG, "串口权限测试: $path")
            Log.d(TAG, "  - 存在: ${file.exists()}")
            Log.d(TAG, "  - 可读: ${file.canRead()}")
            Log.d(TAG, "  - 可写: ${file.canWrite()}")

            if (file.canRead() && file.canWrite()) {
                Log.d(TAG, "串口具有完整读写权限: $path")
                true
            } else if (file.canRead() || file.canWrite()) {
                Log.w(TAG, "串口权限不完整: $path")
                true
            } else {
                Log.e(TAG, "串口没有读写权限: $path")
                false
            }

        } catch (e: Exception) {
            Log.e(TAG, "测试串口失败: $path, 错误: ${e.message}")
            false
        }
    }

    /**
     * 格式化串口信息为可读字符串
     */
    fun formatSerialPortInfo(info: SerialPortInfo): String {
        // The when is an exhaustive expression over the enum, so adding a SerialPortType value
        // requires a new label here.
        val typeDesc = when (info.type) {
            SerialPortType.USB_TO_SERIAL -> "USB转串口"
            SerialPortType.ACM -> "USB CDC/ACM"
            SerialPortType.HARDWARE -> "硬件串口"
            SerialPortType.VIRTUAL -> "虚拟串口"
            SerialPortType.BLUETOOTH -> "蓝牙串口"
            SerialPortType.UNKNOWN -> "未知类型"
        }

        // For example, name ttyUSB0 with path /dev/ttyUSB0 gives "ttyUSB0 (USB转串口) -
        // /dev/ttyUSB0".
        return "${info.name} ($typeDesc) - ${info.path}"
    }

    /**
     * 获取 USB 转串口芯片的描述
     * 通过 Vendor ID 和 Product ID 识别
     */
    fun getUsbToSerialChipDescription(vendorId: Int, productId: Int): String {
        // Only the vendor ID selects a label; productId is used only in the fallback. There both
        // IDs are printed as four-digit uppercase hex, e.g. vendorId 0x1234 and productId 0xAB
        // give "VID:0x1234 PID:0x00AB".
        return when (vendorId) {
            0x0403 -> "FTDI FT232"
            0x067B -> "PL2303 (Prolific)"
            0x10C4 -> "Silicon Labs CP210x"
            0x1A86 -> "CH340 (南京沁恒)"
            0x0483 -> "STMicroelectronics"
            0x0416 -> "Winbond"
            0x12D1 -> "华为 EMU"
            else -> "VID:${"0x%04X".format(vendorId)} PID:${"0x%04X".format(productId)}"
        }
    }
}
