/*
 * Decides whether the device grants root and runs shell commands through su or through plain sh.
 * Each command returns its merged stdout and stderr as text, or null on failure. isRootAvailable
 * combines a scan of fixed su paths with a live su test and caches the answer for the rest of the
 * process; getDeviceInfo reuses that answer. execRoot blocks until su closes its output, while
 * execShWithTimeout reads on a helper thread so that a hung command can be abandoned.
 */
package com.selvolix.weighingscale.service

import android.os.Build
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile

/**
 * Root权限辅助器 - 检测Root权限，并通过su或普通sh执行命令。
 */
object RootHelper {
    private const val TAG = "RootHelper"

    /** 缓存：null = 未检测, true = 有Root权限, false = 无Root权限 */
    @Volatile
    private var cachedResult: Boolean? = null

    /** 常见su二进制文件路径 */
    private val SU_PATHS = listOf(
        "/system/xbin/su",
        "/system/bin/su",
        "/sbin/su",
        "/su/bin/su",
        "/data/local/su",
        "/vendor/bin/su"
    )

    /**
     * 检测设备是否有Root权限。
     * 同时检查su二进制文件存在性和实际执行测试。
     * 结果会被缓存。
     *
     * @return true如果Root权限可用
     */
    fun isRootAvailable(): Boolean {
        // After the first completed check, every call returns here without starting a process.
        cachedResult?.let { return it }

        var result = false

        // 检查1：su二进制文件是否存在于已知路径；异常时直接判定为无Root
        val suExists = try {
            SU_PATHS.any { File(it).exists() }
        } catch (e: Exception) {
            Log.w(TAG, "root检测异常: ${e.message}")
            // Only this null skips check 2 and leaves result false; a scan that finds no binary
            // still goes on to run su.
            null
        }

        // 检查2：实际执行su来验证
        if (suExists != null) {
            val suWorks = try {
                val process = ProcessBuilder("su", "-c", "id")
                    .redirectErrorStream(true)
                    .start()
                // readText blocks until su closes its output, and this check has no timeout.
                val output = process.inputStream.bufferedReader().readText()
                process.waitFor()
                // 成功的su执行会包含"uid=0"（root用户）或"root"
                output.contains("uid=0") || output.contains("root")
            } catch (_: Exception) {
                // su执行失败 - 设备未Root或没有su
                false
            }
            // Root is reported only when running su gives root output.
            result = suWorks
        }

        cachedResult = result
        Log.i(TAG, "Root权限检测结果: $result")
        return result
    }

    /**
     * 使用Root权限（su）执行shell命令并返回输出。
     * 仅在isRootAvailable()为true时调用。
     *
     * @param command 要执行的shell命令
     * @return 命令的标准输出，出错/失败返回null
     */
    fun execRoot(command: String): String? {
        // The exit code is never checked, so text from a failed command comes back like a success;
        // null comes only from an exception, such as su not being found.
        return try {
            val process = ProcessBuilder("su", "-c", command)
                .redirectErrorStream(true)
                .start()
            try {
                val output = process.inputStream.bufferedReader().use { it.readText() }
                process.waitFor()
                Log.d(TAG, "su执行[$command] → $output")
                output
            } finally {
                process.destroy()
            }
        } catch (e: Exception) {
            Log.w(TAG, "su执行失败[$command]: ${e.message}")
            null
        }
    }

    /**
     * 使用普通shell（sh）执行shell命令并返回输出。
     * 不需要Root权限，超时时间为8000毫秒。
     *
     * @param command 要执行的shell命令
     * @return 命令的标准输出，出错/失败返回null
     */
    fun execSh(command: String): String? {
        return execShWithTimeout(command, 8000)
    }

    /**
     * 使用普通shell（sh）执行shell命令，带超时机制防止永久阻塞。
     *
     * @param command 要执行的shell命令
     * @param timeoutMs 超时时间（毫秒）
     * @return 命令的标准输出，出错/超时/失败返回null
     */
    fun execShWithTimeout(command: String, timeoutMs: Long): String? {
        var process: Process? = null
        return try {
            process = ProcessBuilder("sh", "-c", command)
                .redirectErrorStream(true)
                .start()
            val outputBuilder = StringBuilder()
            val reader = process.inputStream.bufferedReader()
            // Output is read on a separate thread while the process runs; on timeout null is
            // returned.
            val readerThread = Thread {
                try {
                    outputBuilder.append(reader.readText())
                } catch (_: Exception) {}
            }
            // Reading starts before the wait, so a command with a lot of output cannot fill the
            // pipe and stall until the timeout.
            readerThread.start()
            // With timeoutMs set to 0 this returns at once, so the result is null unless the
            // command has already exited.
            val completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (completed) {
                // join waits for readText to reach end of stream and makes the builder's contents
                // visible to this thread.
                readerThread.join()
                outputBuilder.toString()
            } else {
                // The reader thread is not joined here, and any partial output it collected is
                // dropped.
                process.destroyForcibly()
                Log.w(TAG, "sh执行超时(${timeoutMs}ms)[$command]")
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "sh执行失败[$command]: ${e.message}")
            null
        } finally {
            // 确保进程资源释放
            try {
                process?.destroy()
            } catch (_: Exception) {}
        }
    }

    /**
     * 获取供调试使用的设备信息。
     *
     * @return 包含基本设备信息的格式化字符串
     */
    fun getDeviceInfo(): String {
        val model = try { Build.MODEL } catch (_: Exception) { "unknown" }
        val brand = try { Build.BRAND } catch (_: Exception) { "unknown" }
        val manufacturer = try { Build.MANUFACTURER } catch (_: Exception) { "unknown" }
        // The first call runs the su test, so this call can block.
        val hasRoot = isRootAvailable()
        return "brand=$brand manufacturer=$manufacturer model=$model root=$hasRoot"
    }
}
