/*
 * Sends cash-drawer open commands to a serial or USB device node. listAvailablePorts probes fixed
 * /dev paths and /dev/bus/usb entries. openPort opens a shared pair of output and input streams on
 * one path and sets line settings through stty. openDrawer, sendRaw and readAvailable then use
 * those shared streams, so openPort must succeed first. openDrawerViaUsbDirect opens its own
 * streams per device and openDrawerViaRtsDtr runs a shell script, so neither touches the shared
 * state; close clears that state and release also shuts down the executor.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService

/**
 * 钱箱串口控制助手 - 尝试通过串口发送钱箱开电信号
 */
class CashDrawerSerialHelper(private val context: Context) {

    /**
     * Log tag used for every message written by this class.
     */
    private val TAG = "CashDrawerSerial"

    // 串口配置参数
    data class SerialParams(
        val baudRate: Int = 9600,
        val dataBits: Int = 8,
        val stopBits: Int = 1,
        val parity: Parity = Parity.NONE
    )

    /**
     * Each value is turned into an stty flag set by configurePortViaStty; MARK and SPACE add
     * cmspar to the odd or even flags.
     */
    enum class Parity {
        NONE, ODD, EVEN, MARK, SPACE
    }

    // 串口设备信息
    data class SerialPortInfo(
        val name: String,
        val type: String,
        val canWrite: Boolean,
        val devicePath: String = name
    )

    // 常见串口配置
    val COMMON_SERIAL_PARAMS = listOf(
        SerialParams(9600, 8, 1, Parity.NONE),
        SerialParams(19200, 8, 1, Parity.NONE),
        SerialParams(115200, 8, 1, Parity.NONE), // 高速串口
        SerialParams(57600, 8, 1, Parity.NONE),  // 中速串口
        SerialParams(38400, 8, 1, Parity.NONE),
        SerialParams(9600, 7, 1, Parity.EVEN),
        SerialParams(9600, 7, 1, Parity.ODD),
        SerialParams(19200, 7, 1, Parity.EVEN),
        SerialParams(9600, 8, 2, Parity.NONE),
        SerialParams(4800, 8, 1, Parity.NONE),   // 低速
        SerialParams(2400, 8, 1, Parity.NONE),
        SerialParams(1200, 8, 1, Parity.NONE)
    )

    // 钱箱开启指令集（常见格式）
    private val DRAWER_COMMANDS = listOf(
        byteArrayOf(0x07),                           // BEL
        byteArrayOf(0x07, 0x07),                     // 连续两次
        byteArrayOf(0x07, 0x07, 0x07),               // 连续三次

        // ESC p m t1 t2
        byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()), // ESC p 0 25 250
        byteArrayOf(0x1B, 0x70, 0x01, 0x19, 0xFA.toByte()), // ESC p 1 25 250
        byteArrayOf(0x1B, 0x70, 0x00, 0x1E, 0xE8.toByte()), // ESC p 0 30 232
        byteArrayOf(0x1B, 0x70, 0x01, 0x1E, 0xE7.toByte()), // ESC p 1 30 231

        // GS a n 等指令
        byteArrayOf(0x1D, 0x61, 0x01),               // GS a 1
        byteArrayOf(0x1D, 0x61, 0x02),               // GS a 2
        byteArrayOf(0x1D, 0x66, 0x30),               // GS f 0
        byteArrayOf(0x1D, 0x72, 0x01),               // GS r 1 - 读取状态
        byteArrayOf(0x10, 0x04, 0x01),               // DLE EOT - 状态请求

        // 其他常见格式
        byteArrayOf(0xFF.toByte(), 0x00),               // 简单开启命令
        byteArrayOf(0xFF.toByte(), 0x01),               // 简单开启命令
    )

    // 串口持久连接
    private var fileDescriptor: FileDescriptor? = null
    /**
     * Both streams are opened on the same path by openPort and reset to null by close; openDrawer
     * and sendRaw test outputStream for null to tell whether a port is open, and readAvailable
     * tests inputStream.
     */
    private var outputStream: FileOutputStream? = null
    private var inputStream: FileInputStream? = null

    // 串口操作线程
    private var executor: ExecutorService? = null

    /**
     * 列出所有可用的串口设备
     */
    fun listAvailablePorts(): List<SerialPortInfo> {
        // Entries are added in probe order: the fixed tty paths first, then the USB bus nodes.
        val ports = mutableListOf<SerialPortInfo>()

        // 常见的串口设备路径
        val possiblePaths = listOf(
            "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyUSB2", "/dev/ttyUSB3",
            "/dev/ttyACM0", "/dev/ttyACM1", "/dev/ttyACM2", "/dev/ttyACM3",
            "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3",
            "/dev/ttyHS0", "/dev/ttyHS1", "/dev/ttyHS2", "/dev/ttyHS3"
        )

        // A path is listed only if it exists and is both readable and writable.
        for (path in possiblePaths) {
            val file = File(path)
            if (file.exists() && file.canRead() && file.canWrite()) {
                // The label comes from the first matching substring, so /dev/ttyHS0 gets the HS
                // label and /dev/ttyS0 falls through to the generic label.
                val type = when {
                    path.contains("USB") -> "USB转串口"
                    path.contains("ACM") -> "ACM调制解调器"
                    path.contains("HS") -> "HS串口"
                    else -> "串口"
                }
                // The check above already required canWrite, so this flag is true for every entry
                // from this loop.
                val isUsed = file.canWrite()
                ports.add(SerialPortInfo(path, type, isUsed))
                Log.d(TAG, "发现串口: $path [$type]")
            }
        }

        // 检查USB设备（通过/dev/bus/usb）
        val usbDir = File("/dev/bus/usb")
        // Each child of /dev/bus/usb is treated as a bus directory and each of its children as a
        // device node; listFiles returns null for entries it cannot list, and the safe call skips
        // them.
        if (usbDir.exists()) {
            usbDir.listFiles()?.forEach { busDir ->
                busDir.listFiles()?.forEach { deviceFile ->
                    if (deviceFile.canRead() && deviceFile.canWrite()) {
                        // devicePath defaults to the absolute path passed as name, and the type
                        // text carries the node's file name.
                        ports.add(SerialPortInfo(
                            deviceFile.absolutePath,
                            "USB设备(${deviceFile.nameWithoutExtension})",
                            deviceFile.canWrite()
                        ))
                    }
                }
            }
        }

        Log.d(TAG, "共发现 ${ports.size} 个设备")
        return ports
    }

    /**
     * 打开指定的串口
     * @param portPath 串口路径
     * @param serialParams 串口配置参数
     */
    fun openPort(portPath: String, serialParams: SerialParams): Boolean {
        // Any exception from the steps below lands in the outer catch, which calls close and
        // returns false.
        return try {
            Log.d(TAG, "尝试打开串口: $portPath, 参数: $serialParams")

            val file = File(portPath)
            if (!file.exists()) {
                Log.e(TAG, "串口文件不存在: $portPath")
                return false
            }

            // 修改串口权限
            try {
                // Only exceptions from running chmod are logged; its exit code is not checked, so
                // opening the streams below decides whether access works.
                Runtime.getRuntime().exec("chmod 666 $portPath").waitFor()
            } catch (e: Exception) {
                Log.w(TAG, "无法修改权限: ${e.message}")
            }

            // 尝试打开输出流
            close()
            // The close call just above drops streams from an earlier openPort, so reopening
            // replaces the connection rather than keeping two.
            outputStream = FileOutputStream(portPath)
            inputStream = FileInputStream(portPath)
            // The descriptor checked below belongs to the output stream only.
            fileDescriptor = (outputStream as? FileOutputStream)?.fd

            // 验证文件描述符
            if (fileDescriptor == null || !fileDescriptor!!.valid()) {
                Log.e(TAG, "无法获取有效的文件描述符")
                close()
                return false
            }

            // 通过stty命令配置串口参数
            configurePortViaStty(portPath, serialParams)

            // stty failures are only logged inside configurePortViaStty, so true here does not
            // mean the line settings were applied.
            Log.i(TAG, "串口打开成功: $portPath")
            true
        } catch (e: Exception) {
            Log.e(TAG, "打开串口失败: ${e.message}", e)
            close()
            false
        }
    }

    /**
     * 通过stty命令配置串口参数
     */
    private fun configurePortViaStty(portPath: String, params: SerialParams) {
        try {
            // Data bit counts other than 5, 6 or 7 fall back to cs8; for example dataBits 9 yields
            // cs8.
            val dataBits = when (params.dataBits) {
                5 -> "cs5"
                6 -> "cs6"
                7 -> "cs7"
                else -> "cs8"
            }
            // Any stop bit value other than 2 gives -cstopb, meaning one stop bit.
            val stopBits = when (params.stopBits) {
                1 -> "-cstopb"
                2 -> "cstopb"
                else -> "-cstopb"
            }
            val parity = when (params.parity) {
                Parity.NONE -> "-parenb"
                Parity.ODD -> "parenb parodd"
                Parity.EVEN -> "parenb -parodd"
                Parity.MARK -> "parenb parodd cmspar"
                Parity.SPACE -> "parenb -parodd cmspar"
            }

            // Example: SerialParams(9600, 7, 1, EVEN) on /dev/ttyS0 builds "stty -F /dev/ttyS0
            // 9600 cs7 -cstopb parenb -parodd -echo -echoe -echok -echoctl -echoke clocal
            // -crtscts". The echo flags are turned off, clocal ignores modem control lines and
            // -crtscts disables hardware flow control.
            val command = "stty -F $portPath ${params.baudRate} $dataBits $stopBits $parity -echo -echoe -echok -echoctl -echoke clocal -crtscts"
            Log.d(TAG, "执行stty: $command")

            // Running through sh -c lets the multi-word parity text split into separate stty
            // arguments.
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
            val exitCode = process.waitFor()

            // The exit code is only logged; the caller is not told whether configuration failed.
            if (exitCode == 0) {
                Log.d(TAG, "串口参数配置成功")
            } else {
                Log.w(TAG, "串口参数配置失败，退出码: $exitCode")
            }
        } catch (e: Exception) {
            Log.w(TAG, "stty配置失败: ${e.message}")
        }
    }

    /**
     * 尝试发送开钱箱指令，第一条发送成功的命令即返回
     */
    fun openDrawer(): Boolean {
        // Works only after a successful openPort.
        if (outputStream == null) {
            Log.e(TAG, "串口未打开")
            return false
        }

        Log.d(TAG, "开始尝试打开钱箱...")

        // 初始化序列，空数组表示不发送初始化
        val initSequences = listOf(
            byteArrayOf(0x1B, 0x40),                    // ESC @ - 复位打印机
            byteArrayOf(0x1B, 0x3F, 0x00),              // ESC ? 0
            byteArrayOf()
        )

        // Although the loops cover every init sequence with every command, return true follows the
        // first pair whose writes raise no IOException. So normally only ESC @ plus the first
        // command is sent, and later pairs run only after write failures; the empty init entry
        // skips the init write.
        for (initCommand in initSequences) {
            for (command in DRAWER_COMMANDS) {
                try {
                    if (initCommand.isNotEmpty()) {
                        outputStream?.write(initCommand)
                        outputStream?.flush()
                        Thread.sleep(100)
                    }

                    Log.d(TAG, "发送命令: ${command.joinToString(" ") { "%02X".format(it) }}")

                    // 每条命令发送5次
                    repeat(5) {
                        outputStream?.write(command)
                        outputStream?.flush()
                        Thread.sleep(50)
                    }

                    // 等待可能的响应
                    Thread.sleep(500)
                    // Up to 64 response bytes are read once and only logged; they do not affect
                    // the result.
                    inputStream?.let { input ->
                        if (input.available() > 0) {
                            val response = ByteArray(64)
                            val len = input.read(response)
                            if (len > 0) {
                                Log.d(TAG, "收到响应: ${response.take(len).joinToString(" ") { "%02X".format(it) }}")
                            }
                        }
                    }

                    Log.i(TAG, "命令发送完成")
                    return true
                } catch (e: IOException) {
                    Log.w(TAG, "发送命令失败: ${e.message}")
                }
            }
        }

        Log.w(TAG, "所有命令发送完成，钱箱可能没有响应")

        // Reached only when every init and command pair failed with IOException.
        return false
    }

    /**
     * 发送原始字节
     */
    fun sendRaw(data: ByteArray): Boolean {
        if (outputStream == null) {
            Log.e(TAG, "串口未打开")
            return false
        }

        // Any exception is logged and reported as false; on success the bytes have been written
        // and flushed.
        return try {
            outputStream?.write(data)
            outputStream?.flush()
            Log.d(TAG, "发送 ${data.size} 字节: ${data.joinToString(" ") { "%02X".format(it) }}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "发送失败: ${e.message}")
            false
        }
    }

    /**
     * 读取响应
     */
    fun readAvailable(): ByteArray {
        // Returns an empty array when no port is open.
        if (inputStream == null) return ByteArray(0)

        return try {
            // Reads once, and only if available() reports pending bytes, taking at most 256 bytes
            // trimmed to the length read. An empty array therefore covers no data, end of stream
            // and a read error alike.
            if (inputStream!!.available() > 0) {
                val buffer = ByteArray(256)
                val len = inputStream!!.read(buffer)
                if (len > 0) buffer.copyOf(len) else ByteArray(0)
            } else {
                ByteArray(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取失败: ${e.message}")
            ByteArray(0)
        }
    }

    /**
     * 使用USB设备直接通信，依次尝试/dev/bus/usb下的设备
     */
    fun openDrawerViaUsbDirect(context: Context, devicePath: String? = null): Boolean {
        Log.d(TAG, "尝试USB直接通信模式...")

        // 枚举/dev/bus/usb下的USB设备
        val usbDevices = File("/dev/bus/usb").listFiles()?.flatMap { busDir ->
            busDir.listFiles()?.map { it.absolutePath } ?: emptyList()
        } ?: emptyList()

        // Devices are tried in enumeration order. The first one that accepts every command without
        // an exception makes the method return true, and later devices are not tried.
        for (devicePathEntry in usbDevices) {
            Log.d(TAG, "检查USB设备: ${File(devicePathEntry).name}")

            var deviceOutputStream: FileOutputStream? = null
            var deviceInputStream: FileInputStream? = null
            try {
                // These streams are local to each device and independent of the ones opened by
                // openPort.
                deviceOutputStream = FileOutputStream(devicePathEntry)
                deviceInputStream = FileInputStream(devicePathEntry)

                // 发送钱箱控制命令
                for (command in DRAWER_COMMANDS) {
                    deviceOutputStream.write(command)
                    deviceOutputStream.flush()
                    Thread.sleep(50)
                }

                // Waits 200 ms after the last command before checking for a reply.
                Thread.sleep(200)

                // 尝试读取响应
                if (deviceInputStream.available() > 0) {
                    val response = ByteArray(64)
                    deviceInputStream.read(response)
                    // The whole 64-byte buffer is logged, whatever length read returned.
                    Log.d(TAG, "USB设备响应: ${response.joinToString(" ") { "%02X".format(it) }}")
                }

                // The finally block closes both streams again, which covers the exception path;
                // closing an already closed stream has no effect.
                deviceOutputStream.close()
                deviceInputStream.close()

                Log.i(TAG, "USB直接命令发送完成")
                return true

            } catch (e: Exception) {
                Log.w(TAG, "USB设备 ${File(devicePathEntry).name} 通信失败: ${e.message}")
            } finally {
                // Close errors are swallowed so a failing device does not stop the loop over the
                // remaining devices.
                try {
                    deviceOutputStream?.close()
                } catch (e: IOException) {
                }
                try {
                    deviceInputStream?.close()
                } catch (e: IOException) {
                }
            }
        }

        return false
    }

    /**
     * 使用RTS/DTR脉冲方式打开钱箱
     */
    fun openDrawerViaRtsDtr(portPath: String, baudRate: Int = 9600): Boolean {
        Log.d(TAG, "尝试RTS/DTR脉冲方式打开钱箱...")

        // set -e ends the script at the first stty or printf that fails, so the exit code checked
        // below is 0 only when every pulse and write succeeded (stty without rts/dtr options fails).
        try {
            // 通过shell命令控制RTS/DTR
            val scriptCommands = """
                #!/bin/sh
                set -e
                # 设置串口参数
                stty -F $portPath $baudRate cs8 -parenb -cstopb -echo clocal
                
                # RTS脉冲
                stty -F $portPath rts pulse
                sleep 0.05
                stty -F $portPath -rts pulse
                sleep 0.05
                stty -F $portPath rts pulse
                sleep 0.05
                stty -F $portPath -rts pulse
                
                # DTR脉冲
                stty -F $portPath dtr pulse
                sleep 0.05
                stty -F $portPath -dtr pulse
                sleep 0.05
                stty -F $portPath dtr pulse
                sleep 0.05
                stty -F $portPath -dtr pulse
                
                # 发送钱箱命令
                printf '\x07' > $portPath
                sleep 0.1
                printf '\x07' > $portPath
                sleep 0.1
                printf '\x07' > $portPath
                
                exit 0
            """.trimIndent()

            Log.d(TAG, "执行RTS/DTR脉冲脚本...")
            // Kotlin inserts portPath and baudRate into the script text before sh sees it; under
            // sh -c the shebang line is just a comment.
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", scriptCommands))
            val exitCode = process.waitFor()

            Log.d(TAG, "RTS/DTR脉冲完成，退出码: $exitCode")
            // waitFor blocks until the script ends, at least the 0.5 s of sleeps in it: six 0.05 s
            // and two 0.1 s.
            return exitCode == 0

        } catch (e: Exception) {
            Log.e(TAG, "RTS/DTR脉冲失败: ${e.message}")
            return false
        }
    }

    /**
     * 关闭串口
     */
    fun close() {
        // Both closes share one try, so if closing the output stream throws, the input stream
        // stays open and all three fields keep their values.
        try {
            outputStream?.close()
            inputStream?.close()
            outputStream = null
            inputStream = null
            fileDescriptor = null
            Log.d(TAG, "串口已关闭")
        } catch (e: Exception) {
            Log.e(TAG, "关闭串口失败: ${e.message}")
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // shutdown lets tasks already submitted finish but accepts no new ones; the field is
        // cleared afterwards.
        close()
        executor?.shutdown()
        executor = null
    }
}
