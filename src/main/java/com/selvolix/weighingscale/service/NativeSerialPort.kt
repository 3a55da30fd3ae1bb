/*
 * Opens a serial device as a plain file and moves raw bytes through it. open() tries chmod 666 on
 * the path, checks that the file exists, sets the line through stty, then opens an input and an
 * output stream on the same file. read and write go through those streams and do nothing useful
 * before open. close releases both streams and clears them, so open can run again.
 */
package com.selvolix.weighingscale.service

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

class NativeSerialPort(
    private val devicePath: String,
    private val baudRate: Int
) {
    private var inputStream: FileInputStream? = null
    private var outputStream: FileOutputStream? = null

    fun open() {
        // 首先尝试修改设备文件权限
        try {
            val process = ProcessBuilder("chmod", "666", devicePath)
                .start()
            process.waitFor(3, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // 忽略权限修改失败
        }
        
        val device = File(devicePath)
        if (!device.exists()) {
            throw Exception("Device file does not exist: $devicePath")
        }

        // 使用命令行配置串口参数
        configurePort()

        inputStream = FileInputStream(device)
        outputStream = FileOutputStream(device)
    }

    private fun configurePort() {
        try {
            // Sets baudRate, 8 data bits, no parity, one stop bit and raw mode; min 0 time 1 lets
            // a read return after a tenth of a second even with no data.
            val process = ProcessBuilder(
                "stty",
                "-F", devicePath,
                baudRate.toString(),
                "cs8",
                "-parenb",
                "-cstopb",
                "-echo",
                "raw",
                "-icanon",
                "min", "0",
                "time", "1"
            ).start()
            process.waitFor(3, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w("NativeSerialPort", "stty配置失败: ${e.message}")
        }
    }

    fun read(buffer: ByteArray): Int {
        return try {
            // Returns the byte count, or -1 when the port is not open or the read throws.
            inputStream?.read(buffer) ?: -1
        } catch (e: Exception) {
            -1
        }
    }

    fun write(data: ByteArray) {
        try {
            outputStream?.write(data)
            outputStream?.flush()
        } catch (e: Exception) {
            Log.e("NativeSerialPort", "写入失败", e)
            // Failures are logged and then rethrown; when the port is not open, the write is
            // skipped.
            throw e
        }
    }

    fun close() {
        try {
            inputStream?.close()
        } catch (e: Exception) {
            Log.e("NativeSerialPort", "关闭输入流失败", e)
        }
        try {
            outputStream?.close()
        } catch (e: Exception) {
            Log.e("NativeSerialPort", "关闭输出流失败", e)
        }
        inputStream = null
        outputStream = null
    }
}
