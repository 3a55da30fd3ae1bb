/*
 * Sets up process-wide services when the app starts and acts as the factory for the shared Coil
 * image loader. onCreate first stores the static instance, then installs a crash handler,
 * initializes the cash box and starts a background USB permission check. Each step has its own try
 * block, so a failure in one does not skip the next. The crash handler builds a text report, saves
 * it to a file, posts a toast through instance, and then passes the exception on to the handler
 * that was installed before it.
 */
package com.selvolix.weighingscale

import android.app.Application
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.selvolix.weighingscale.service.AppLogCollector
import com.selvolix.weighingscale.service.UsbCommunicationUtils
import com.selvolix.weighingscale.util.CashBoxUtil
import java.io.File
import kotlin.io.resolve
import kotlin.io.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class POSApplication : Application(), ImageLoaderFactory {

    companion object {
        /**
         * The setter is private and only onCreate assigns this. Reading it before super.onCreate
         * has succeeded throws UninitializedPropertyAccessException.
         */
        lateinit var instance: POSApplication
            private set
    }


    override fun onCreate() {
        try {
            super.onCreate()
            instance = this
        } catch (e: Throwable) {
            android.util.Log.e("POSApplication", "super.onCreate failed: ${e.message}", e)
            // Returning here skips every later step, so the crash handler, cash box and USB checks
            // are never set up.
            return
        }
        try {
            setupGlobalExceptionHandler()
        } catch (e: Throwable) {
            android.util.Log.e("POSApplication", "setupGlobalExceptionHandler failed: ${e.message}", e)
        }
        try {
            initCashBox()
        } catch (e: Throwable) {
            android.util.Log.e("POSApplication", "initCashBox failed: ${e.message}", e)
        }
        // USB 预授权：启动时统一请求所需设备的权限
        try {
            preAuthorizeUsbDevices()
        } catch (e: Throwable) {
            android.util.Log.e("POSApplication", "preAuthorizeUsbDevices failed: ${e.message}", e)
        }
        android.util.Log.d("POSApplication", "Application initialized")
    }

    /**
     * USB 设备预授权
     *
     * 在应用启动时，延迟 3 秒，然后检查所有已连接 USB 设备，
     * 对打印机类设备及 VID=0x3036/PID=0x1001 设备中缺少权限的逐一请求 USB 授权。
     */
    private fun preAuthorizeUsbDevices() {
        // The coroutine is not tied to any lifecycle, and onCreate returns without waiting for it.
        // The 3000 ms delay gives USB devices time to enumerate before the scan.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 等待 3 秒让 USB 设备枚举完成
                delay(3000)

                val usbManager = getSystemService(USB_SERVICE) as UsbManager
                val devices = UsbCommunicationUtils.getAllDevices(this@POSApplication)
                var requestedCount = 0
                // Devices are handled one after another in this loop, so each permission request
                // is made in turn.
                devices.values.forEach { device ->
                    // 含打印机类接口的设备
                    val isPrinterLikeDevice = (0 until device.interfaceCount).any { i ->
                        device.getInterface(i).interfaceClass == 7 // USB_CLASS_PRINTER
                    }
                    // VID=0x3036/12346, PID=0x1001/4097 的设备也需预授权
                    val isCP210x = device.vendorId == 0x3036 && device.productId == 0x1001

                    if (isPrinterLikeDevice || isCP210x) {
                        // requestedCount counts only matching devices that still lacked
                        // permission; devices that were already authorized are not counted.
                        if (!usbManager.hasPermission(device)) {
                            requestedCount++
                            val granted = UsbCommunicationUtils.requestPermissionWithWait(this@POSApplication, device)
                            // productName can be null, so the log falls back to the system device
                            // name.
                            val productName = device.productName ?: device.deviceName
                            AppLogCollector.i("POSApp", "[USB预授权] $productName: ${if (granted) "已授权" else "未授权（超时/拒绝）"}")
                        }
                    }
                }
                AppLogCollector.i("POSApp", "[USB预授权] 检查完成，本次请求授权 $requestedCount 台设备")
            } catch (e: Exception) {
                AppLogCollector.w("POSApp", "[USB预授权] 异常: ${e.message}")
            }
        }
    }

    // ★★★ 统一图片加载器配置 ★★★
    // 全局使用 Coil，配置内存缓存和磁盘缓存
    override fun newImageLoader(): ImageLoader {
        // The memory cache is capped at 8% of the app's available memory. The disk cache is capped
        // at 50 × 1024 × 1024 = 52,428,800 bytes, stored under cacheDir/image_cache.
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.08)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(50L * 1024 * 1024)
                    .build()
            }
            .crossfade(true)
            .build()
    }

    /**
     * 初始化钱箱设备（项目启动时执行一次）
     */
    private fun initCashBox() {
        Log.d("POSApplication", "初始化钱箱...")
        // Success and failure are only logged; a failed init does not stop application startup.
        CashBoxUtil.init(this) { success, message ->
            if (success) {
                Log.i("POSApplication", "钱箱初始化成功: $message")
            } else {
                Log.w("POSApplication", "钱箱初始化: $message")
            }
        }
    }

    private fun setupGlobalExceptionHandler() {
        // 保存系统默认的异常处理器
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // 记录异常日志
            Log.e("POSApplication", "=== 捕获未处理异常，防止闪退 ===", throwable)

            // 生成异常报告
            val errorMessage = logException(throwable)

            // 保存到文件
            try {
                // Reports are saved as filesDir/crash_logs/crash_yyyyMMdd_HHmmss.txt. Two crashes
                // within the same second get the same name, and writeText replaces the earlier
                // file.
                val exceptionDir = File(filesDir, "crash_logs")
                exceptionDir.mkdirs()
                val exceptionFile = File(exceptionDir,
                    "crash_${java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())}.txt")
                exceptionFile.writeText(errorMessage)
                Log.i("POSApplication", "崩溃日志已保存: ${exceptionFile.absolutePath}")
            } catch (e: Exception) {
                Log.e("POSApplication", "写入崩溃日志失败: ${e.message}")
            }

            // 在主线程显示提示
            try {
                // The crash can happen on any thread, so the toast is posted to the main looper.
                // post returns at once, and the default handler runs right after it.
                val mainLooper = Looper.getMainLooper()
                val handler = Handler(mainLooper)
                handler.post {
                    // 显示错误提示（不阻塞）
                    try {
                        Toast.makeText(
                            instance,
                            "程序遇到问题: ${throwable.localizedMessage ?: "未知错误"}\n错误已记录，应用将继续运行",
                            Toast.LENGTH_LONG
                        ).apply {
                            setGravity(android.view.Gravity.CENTER, 0, 0)
                            show()
                        }
                    } catch (e: Exception) {
                        Log.e("POSApplication", "Failed to show toast: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e("POSApplication", "Handler post failed: ${e.message}")
            }

            // 交给系统默认处理器处理
            if (defaultHandler != null) {
                try {
                    defaultHandler.uncaughtException(thread, throwable)
                } catch (e: Throwable) {
                    // 默认处理器出错时直接结束进程
                    android.os.Process.killProcess(android.os.Process.myPid())
                    Runtime.getRuntime().exit(1)
                }
            }
        }
    }

    /**
     * Builds the crash report line by line and also logs it to logcat, so the report is visible
     * even when saving the file fails.
     */
    private fun logException(throwable: Throwable): String {
        val sb = StringBuilder()
        sb.appendLine("=== POS Application Exception ===")
        sb.appendLine("Time: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())}")
        // This "Version" line holds the Android API level (SDK_INT), not the app's version.
        sb.appendLine("Version: ${android.os.Build.VERSION.SDK_INT}")
        sb.appendLine("Device: ${android.os.Build.MODEL}")
        sb.appendLine("Manufacturer: ${android.os.Build.MANUFACTURER}")
        sb.appendLine()
        sb.appendLine("Exception: ${throwable.javaClass.name}")
        sb.appendLine("Message: ${throwable.localizedMessage}")
        sb.appendLine()

        // 添加堆栈跟踪
        throwable.stackTrace.forEach { element ->
            sb.appendLine("  at $element")
        }

        // 添加 cause
        throwable.cause?.let { cause ->
            sb.appendLine()
            sb.appendLine("Caused by: ${cause.javaClass.name}")
            sb.appendLine("Message: ${cause.localizedMessage}")
            cause.stackTrace.forEach { element ->
                sb.appendLine("  at $element")
            }
        }

        Log.e("POSApplication", sb.toString())
        return sb.toString()
    }
}
