/*
 * Turns barcode-scanner input into whole barcode strings delivered through onBarcodeScanned. When
 * enabled, construction enumerates USB devices through UsbManager. For a serial device it starts a
 * thread that reads the device file. Otherwise it starts a keep-alive thread while the host passes
 * each key to onKeyEvent, which gathers characters in a buffer, uses the gaps between keys to tell
 * scanner bursts from manual typing, and submits on Enter. The buffer, timing and burst counters
 * persist between onKeyEvent calls, so keys must arrive in order. release clears isScanning to end
 * the threads and closes the serial streams.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader

/**
 * Barcode Scanner Service
 * Supports:
 * - USB HID (Keyboard mode) - E.g. A031-PC2.1-ZC
 * - USB Serial mode
 */
class ScannerService(
    private val context: Context,
    private val enabled: Boolean
) {
    private val TAG = "ScannerService"

    /**
     * Characters gathered since the last submit or reset. Cleared on Enter, on a gap over 1000 ms
     * before a non-Enter key, once it exceeds 64 characters, and when forceKeyboardInput is turned
     * on.
     */
    private val barcodeBuffer = StringBuilder()
    /**
     * Wall-clock time of the previous key that got past the text-input check in onKeyEvent.
     * Starting at 0 makes the first key's gap far above 1000 ms, so the first key always starts
     * from an empty buffer.
     */
    private var lastKeyTime = 0L
    /** 连发字符计数：与上一键间隔 ≤150ms 的字符数 */
    private var burstFastChars = 0
    /** 是否出现过与上一键间隔 ≤300ms 的字符 */
    private var burstAnyFastChar = false
    /**
     * Written on the caller's thread by startSerialMode, startKeyboardMode and release, and polled
     * by the thread loops; volatile makes the stop visible to them.
     */
    @Volatile
    private var isScanning = false
    private var scanThread: Thread? = null
    private var usbManager: UsbManager? = null

    /**
     * When true, and forceKeyboardInput is false, onKeyEvent passes every key on untouched;
     * volatile so a change is seen across threads.
     */
    @Volatile
    var suspendInterceptForTextInput: Boolean = false
    /**
     * Makes sure the disabled-service warning in onKeyEvent is logged only once.
     */
    private var enabledWarned = false

    /** 启动时若没枚举到扫码枪，此后按键时每 2 秒重新枚举一次 */
    private var lastDeviceProbeTime = 0L
    /**
     * Makes sure the "still no scanner" warning in probeScannerDeviceIfNeeded is logged at most
     * once.
     */
    private var deviceProbeWarned = false

    // 最近一次"静默吞掉按键"的诊断日志时刻：扫码开着却一直无响应时，定期打一条原因（间隔≥3秒，防日志刷屏）
    private var lastSilentReturnLogAt = 0L

    /**
     * Limits diagnostics for keys passed through to text fields to one log per 3000 ms. It uses
     * elapsedRealtime, so wall-clock changes don't affect the interval.
     */
    private fun logSilentReturn(reason: String) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastSilentReturnLogAt >= 3000) {
            lastSilentReturnLogAt = now
            AppLogCollector.w(TAG, "[扫码诊断 v1.4.422] 按键未进入扫码缓冲：$reason")
        }
    }

    // Callback when barcode is scanned
    var onBarcodeScanned: ((String) -> Unit)? = null

    // USB serial connection
    private var inputStream: FileInputStream? = null
    private var outputStream: FileOutputStream? = null

    /**
     * Force keyboard mode (manual input)
     * When true, key events are buffered even while a text field suspends interception;
     * enabling it clears the buffer
     */
    @Volatile
    var forceKeyboardInput = false
        set(value) {
            field = value
            if (value) {
                // Clearing here stops leftover characters from prefixing the next barcode; the
                // burst counters are left as they are.
                barcodeBuffer.clear()
            }
            Log.d(TAG, "forceKeyboardInput=$value")
        }

    private var _connectedScanner: ScannerInfo? = null
    /**
     * Set by initialize or later by probeScannerDeviceIfNeeded. While it is non-null, onKeyEvent
     * skips the manual-typing rejection on Enter.
     */
    val connectedScanner: ScannerInfo? get() = _connectedScanner

    /**
     * findScannerDevice takes any USB device whose vendor ID is in this list to be a scanner,
     * whatever its name.
     */
    companion object {
        // Known scanner vendor IDs
        val KNOWN_SCANNER_VIDS = listOf(
            0x0C45,
            0x0483,
            0x1A86,
            0x067B,
            0x04E6,
            0x0458,
            0x046D,
            0x0580,
            0x04F9,
            0x2C0D,
            0x0572,
            0x2A70,
            0x1A2C,
        )
    }

    /**
     * Result of device enumeration. path is the /dev/bus/usb node found through lsusb and may be
     * null; with no path, serial mode does not start.
     */
    data class ScannerInfo(
        val name: String,
        val vid: Int,
        val pid: Int,
        val path: String?,
        val type: ScannerType
    )

    enum class ScannerType {
        KEYBOARD,  // USB HID keyboard mode
        SERIAL,    // USB serial
        UNKNOWN
    }

    /**
     * When disabled nothing is enumerated or started, and onKeyEvent and onRawData return at once.
     */
    init {
        if (enabled) {
            initialize()
        }
    }

    private fun initialize() {
        usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager

        // First check for USB devices
        val serialDevice = findScannerDevice()
        // Only the first matching device is used. With none, keyboard mode runs and onKeyEvent
        // keeps retrying enumeration.
        if (serialDevice != null) {
            _connectedScanner = serialDevice
            Log.d(TAG, "Found scanner: ${serialDevice.name}, VID=${String.format("%04X", serialDevice.vid)}, PID=${String.format("%04X", serialDevice.pid)}")

            when (serialDevice.type) {
                ScannerType.SERIAL -> {
                    Log.d(TAG, "Scanner type: USB Serial")
                    startSerialMode()
                }
                ScannerType.KEYBOARD -> {
                    Log.d(TAG, "Scanner type: HID Keyboard")
                    startKeyboardMode()
                }
                else -> {
                    Log.d(TAG, "Scanner type: Unknown, using keyboard mode")
                    startKeyboardMode()
                }
            }
        } else {
            Log.d(TAG, "No USB scanner found, using keyboard input mode")
            startKeyboardMode()
        }
    }

    /**
     * Find USB scanner device
     */
    private fun findScannerDevice(): ScannerInfo? {
        // Returns null when the USB service is unavailable or lists no devices; the caller treats
        // that as "no scanner".
        val manager = usbManager ?: return null

        val deviceList = manager.deviceList ?: return null
        // The first device that passes one of the tests below wins, in the map's iteration order.
        for ((name, device) in deviceList) {
            val vid = device.vendorId
            val pid = device.productId
            Log.d(TAG, "Checking USB device: $name, VID=${String.format("%04X", vid)}, PID=${String.format("%04X", pid)}, Class=${device.deviceClass}")

            // Check if it's a known scanner
            if (vid in KNOWN_SCANNER_VIDS) {
                // USB device class 3 is HID, so such a device is handled as a keyboard. Any other
                // class, including 0 (class defined per interface), becomes SERIAL.
                val type = if (device.deviceClass == 0x03) ScannerType.KEYBOARD else ScannerType.SERIAL
                val path = findUsbDevicePath(vid, pid)
                return ScannerInfo(name, vid, pid, path, type)
            }

            // Check device name for scanner keywords
            val nameLower = name.lowercase()
            if (nameLower.contains("scanner") || nameLower.contains("barcode") ||
                nameLower.contains("扫码") || nameLower.contains("a031") ||
                nameLower.contains("pc2") || nameLower.contains("hid keyboard")) {
                val type = ScannerType.KEYBOARD
                val path = findUsbDevicePath(vid, pid)
                return ScannerInfo(name, vid, pid, path, type)
            }

            // Check for A031-PC2.1-ZC specific VID/PID
            if (vid == 0x0C45 && pid == 0x8801) {
                val path = findUsbDevicePath(vid, pid)
                Log.d(TAG, "Found Sonix barcode scanner (A031-PC2.1-ZC)")
                return ScannerInfo("A031-PC2.1-ZC (Sonix)", vid, pid, path, ScannerType.SERIAL)
            }
        }

        return null
    }

    /**
     * Re-enumerate USB devices (at most every 2 seconds) while no scanner is known.
     */
    private fun probeScannerDeviceIfNeeded(now: Long) {
        if (_connectedScanner != null) return
        // The first key always probes, since lastDeviceProbeTime starts at 0. After a probe at
        // time t, keys at t+500 skip and a key at t+2100 probes again. A device found here is only
        // recorded; serial mode is not started.
        if (now - lastDeviceProbeTime < 2000) return
        lastDeviceProbeTime = now
        val probed = findScannerDevice() ?: run {
            if (!deviceProbeWarned) {
                deviceProbeWarned = true
                AppLogCollector.w(TAG, "[扫码取证 v1.4.419] 仍未枚举到白名单内的 USB 扫码枪；已启用【高速突发特征】兜底接收，枪码照常可用。若现场仍异常请回传此日志用于补充该枪 VID")
            }
            return
        }
        _connectedScanner = probed
        AppLogCollector.i(TAG, "[扫码自愈 v1.4.419] 启动后重新枚举到扫码枪：${probed.name} VID=${String.format("%04X", probed.vid)} type=${probed.type}")
    }

    /**
     * Find USB device path (/dev/bus/usb/BBB/DDD) from lsusb output
     */
    private fun findUsbDevicePath(vid: Int, pid: Int): String? {
        // Runs the lsusb shell command and scans each output line for both IDs as 4-digit hex,
        // ignoring case.
        var process: Process? = null
        var reader: BufferedReader? = null
        try {
            process = Runtime.getRuntime().exec("lsusb")
            reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                if (line!!.contains(String.format("%04x", vid).uppercase(), ignoreCase = true) &&
                    line!!.contains(String.format("%04x", pid).uppercase(), ignoreCase = true)) {
                    // Extract bus and device number
                    val busMatch = Regex("Bus (\\d+)").find(line!!)
                    val devMatch = Regex("Device (\\d+)").find(line!!)
                    if (busMatch != null && devMatch != null) {
                        // Example: "Bus 1 Device 5" gives /dev/bus/usb/001/005; both numbers are
                        // zero-padded to three digits to match the /dev/bus/usb node names.
                        return "/dev/bus/usb/${busMatch.groupValues[1].padStart(3, '0')}/${devMatch.groupValues[1].padStart(3, '0')}"
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, such as lsusb being absent, yields a null path.
            Log.e(TAG, "lsusb parse error: ${e.message}")
        } finally {
            // The finally block runs on both the early return and the fall-through, so the reader
            // is closed and the process destroyed either way.
            try { reader?.close() } catch (e: Exception) { }
            process?.destroy()
        }
        return null
    }

    /**
     * Start USB serial mode (reading from the device file)
     */
    private fun startSerialMode() {
        // With no scanner or no device path this returns before setting isScanning, so no reader
        // thread runs.
        val scanner = connectedScanner ?: return
        val devicePath = scanner.path ?: return

        isScanning = true
        scanThread = Thread {
            Log.d(TAG, "Scanner serial mode active, reading from: $devicePath")

            try {
                // Set permission if we have root
                Runtime.getRuntime().exec("chmod 666 $devicePath").waitFor()

                // Checks every 1000 ms until the device node exists and is readable, and reopens
                // it after a read error.
                while (isScanning) {
                    try {
                        val file = File(devicePath)
                        if (!file.exists() || !file.canRead()) {
                            Thread.sleep(1000)
                            continue
                        }

                        // use closes the stream when the inner loop ends. inputStream keeps a
                        // reference so release can close it from another thread.
                        val stream = FileInputStream(file)
                        stream.use { fis ->
                            inputStream = fis
                            while (isScanning) {
                                // Read data from serial port
                                val buf = ByteArray(1024)
                                // read blocks until data arrives. A -1 at end of stream gives
                                // empty data, so nothing is parsed and the loop goes on after the
                                // 50 ms sleep.
                                val count = fis.read(buf)
                                val data = if (count > 0) buf.copyOf(count) else ByteArray(0)
                                if (data.isNotEmpty()) {
                                    val barcode = parseSerialData(data)
                                    if (barcode.isNotEmpty()) {
                                        Log.d(TAG, "Barcode scanned (serial): $barcode")
                                        // The callback runs on this reader thread, not on the
                                        // thread that created the service.
                                        onBarcodeScanned?.invoke(barcode)
                                    }
                                }
                                Thread.sleep(50)
                            }
                        }
                    } catch (e: Exception) {
                        // After release, errors are ignored and the loop exits. While still
                        // scanning, the error is logged and the thread waits 1000 ms before
                        // reopening.
                        if (isScanning) {
                            Log.e(TAG, "Serial read error: ${e.message}")
                            Thread.sleep(1000)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Serial mode error: ${e.message}")
            }

            Log.d(TAG, "Scanner serial mode stopped")
        }
        scanThread?.start()
    }

    /**
     * Parse barcode data from serial buffer
     */
    private fun parseSerialData(data: ByteArray): String {
        // Keep letters, digits, '-' and '_' of the trimmed UTF-8 text
        val text = String(data, Charsets.UTF_8).trim()
        // Example: the bytes of " ABC-123\r\n" trim to "ABC-123", all 7 characters are kept, and
        // it is returned. "AB\r\n" gives "AB", length 2, so the result is "".
        val barcode = text.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        // Barcode lengths range from 4-50 characters
        return if (barcode.length in 4..50) barcode else ""
    }

    /**
     * Start keyboard input mode
     * Barcode scanner in HID keyboard mode sends characters as key events
     */
    private fun startKeyboardMode() {
        // The thread only sleeps in 100 ms steps until isScanning clears or it is interrupted.
        // Keys are processed by onKeyEvent on the caller's thread.
        isScanning = true
        scanThread = Thread {
            Log.d(TAG, "Scanner keyboard mode active")
            // Keyboard mode is handled via onKeyEvent callback
            // Just keep thread alive to show scanner is ready
            while (isScanning) {
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    break
                }
            }
            Log.d(TAG, "Scanner keyboard mode stopped")
        }
        scanThread?.start()
    }

    /**
     * Handle key events from keyboard mode
     *
     * @return true if key was consumed (barcode input), false otherwise
     */
    fun onKeyEvent(keyCode: Int, keyChar: Char): Boolean {
        if (!enabled) {
            if (!enabledWarned) {
                enabledWarned = true
                AppLogCollector.w(TAG, "[扫码诊断 v1.4.422] ScannerService 未启用(enabled=false) ⇒ 所有按键放行")
            }
            return false
        }

        val now = System.currentTimeMillis()
        val timeDiff = now - lastKeyTime
        val isEnter = keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 160 // Numpad Enter
        // 启动时没枚举到扫码枪 → 这里持续重试枚举
        probeScannerDeviceIfNeeded(now)

        // 输入框聚焦时完全放行给 EditText（强制键盘模式除外）
        if ((suspendInterceptForTextInput || ScannerInputMode.suspendIntercept) && !forceKeyboardInput) {
            // Returning here, before lastKeyTime is updated, means the first key after
            // interception resumes measures its gap from the last key handled.
            logSilentReturn("输入框聚焦暂停拦截 service=$suspendInterceptForTextInput global=${ScannerInputMode.suspendIntercept} force=$forceKeyboardInput")
            return false
        }

        if (timeDiff > 1000) {
            // 超过 1 秒无按键：回车时仍按整码提交已收内容，否则丢弃旧缓冲
            if (isEnter) {
                if (barcodeBuffer.isNotEmpty()) {
                    AppLogCollector.w(TAG, "【扫码诊断】回车前主机断流 ${timeDiff}ms（一码内卡顿，仍按整码提交；内容='$barcodeBuffer'） —— 多为开台/播报音频初始化主线程繁忙所致，非枪固件参数；若频繁：避开主线程高峰或检查 USB 线材/供电")
                }
            } else {
                if (barcodeBuffer.isNotEmpty()) {
                    AppLogCollector.w(TAG, "【扫码告警】两码间间隔 ${timeDiff}ms 超过阈值 1000ms，已丢弃 ${barcodeBuffer.length} 个字符（丢弃内容='$barcodeBuffer'） —— 若频繁：把扫码枪「识读间隔/相同读码延时(Reading Interval)」设为 0 / 改【按键触发】模式 / 检查 USB 供电与线材")
                }
                // The burst counters are reset with the buffer, so timing from abandoned input
                // does not count toward the next code.
                barcodeBuffer.clear()
                burstFastChars = 0
                burstAnyFastChar = false
            }
        } else if (barcodeBuffer.isNotEmpty() && timeDiff > 50 && !isEnter) {
            // 连发中字符间隔超过 50ms：记录诊断日志
            AppLogCollector.i(TAG, "【扫码诊断】主机侧逐字间隔偏慢 ${timeDiff}ms（已收 ${barcodeBuffer.length} 字符） —— 多为开台/播报初始化主线程繁忙所致，与枪「字符间隔」固件参数无关")
        }

        // 扫码枪按键间隔极短：统计 ≤150ms 与 ≤300ms 的间隔，用于区分扫码枪与人工键盘输入
        if (!isEnter && barcodeBuffer.isNotEmpty()) {
            // Gaps count only once the buffer holds a character, so the gap before a code's first
            // character never counts; a 13-character code gives at most 12 fast gaps. Negative
            // gaps from a clock change fall outside both ranges.
            if (timeDiff in 0..150) burstFastChars++
            if (timeDiff in 0..300) burstAnyFastChar = true
        }

        lastKeyTime = now

        // Checked before the current key is appended, so the buffer can reach 65 characters and
        // the next key resets it. If that key is Enter, the buffer is already empty and the Enter
        // is consumed with a warning.
        if (barcodeBuffer.length > 64) {
            AppLogCollector.w(TAG, "【扫码告警】单次输入累计超过 64 字符 ⇒ 丢弃（疑似缓冲区污染/未收到回车）")
            barcodeBuffer.clear() // Buffer overflow, reset
            burstFastChars = 0
            burstAnyFastChar = false
        }

        // Handle Enter key - end of barcode
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 160) {
            var barcode = barcodeBuffer.toString()

            if (barcode.isNotEmpty() && barcode.length >= 4) {
                // Example: "1234567890123" has 13 letters or digits, so this is true. With one gap
                // of 300 ms or less, burstPass holds even when burstFastChars is 0.
                val matchesKnownCodeBelowMax = (barcode.length in 8..24) && barcode.all { it.isLetterOrDigit() }
                val burstPass = burstAnyFastChar && matchesKnownCodeBelowMax
                if (burstPass && burstFastChars < 2) {
                    AppLogCollector.i(TAG, "[扫码自愈 v1.4.422] 主机侧逐字间隔偏慢导致突发特征不足（高速字符=${burstFastChars}），按条码形态照常提交 ${barcode.length} 位")
                }
                // All four conditions must hold for a rejection. Example: "1234" typed at 400 ms
                // intervals has 0 fast characters, no fast gap and a length below 8, so it is
                // dropped and Enter returns false, passing on to the UI.
                if (connectedScanner == null && !forceKeyboardInput && burstFastChars < 2 && !burstPass) {
                    AppLogCollector.w(TAG, "[扫码告警 v1.4.419] 回车内容未通过扫码枪校验（${barcode.length}位, 高速字符=$burstFastChars, 有连发=$burstAnyFastChar, 已知设备=${connectedScanner != null}, 强制模式=${forceKeyboardInput}） ⇒ 判为人工键盘输入，丢弃不提交：'$barcode'")
                    barcodeBuffer.clear()
                    burstFastChars = 0
                    burstAnyFastChar = false
                    return false
                }

                // 纯数字码按前两位判断长度是否偏短，疑似截断时记录告警
                val digitsLen = barcode.take(2).toIntOrNull() ?: -1
                if (digitsLen >= 10 && barcode.all { it.isDigit() } && when {
                    digitsLen in 10..16 -> barcode.length < 18
                    digitsLen in 25..29 || digitsLen == 30 -> barcode.length < 16
                    else -> false
                }) {
                    AppLogCollector.w(TAG, "【扫码告警】疑似截断：收到回车但只有 ${barcode.length} 位（'$barcode'），回车前间隔 ${timeDiff}ms —— 若是扫顾客付款码，请重扫；若频繁出现，多为开台/播报初始化主机卡顿或 USB 供电不足导致逐字间隔拉长，请避开主线程高峰、检查 USB 线材与供电（付款码应为 16~24 位纯数字）")
                }

                Log.d(TAG, "Barcode scanned: $barcode (len=${barcode.length}, 回车前间隔=${timeDiff}ms)")
                AppLogCollector.i(TAG, "[扫码诊断 v1.4.422] 已投递业务层 barcode=$barcode 高速字符=$burstFastChars 有连发=$burstAnyFastChar 已知设备=${connectedScanner != null}")
                // The callback runs synchronously on the thread calling onKeyEvent, before the
                // buffer is cleared.
                onBarcodeScanned?.invoke(barcode)
                barcodeBuffer.clear()
                burstFastChars = 0
                burstAnyFastChar = false
                return true
            } else if (barcode.isNotEmpty() || timeDiff > 0) {
                // 有字符/有间隔但未达最小位数：记录告警，方便现场排查漏扫
                AppLogCollector.w(TAG, "【扫码告警】收到回车但缓冲无效（len=${barcode.length}, 内容='$barcode', 回车前间隔=${timeDiff}ms）⇒ 本次扫码被丢弃（可能是扫码过快/被清缓冲，请重扫）")
            }
            barcodeBuffer.clear() // Even if empty/short, reset
            burstFastChars = 0
            burstAnyFastChar = false
            // Reached for empty buffers and for 1–3 characters. The Enter is consumed, so it does
            // not reach the UI, even though nothing is submitted.
            return true // Consume Enter but don't process short input
        }

        // Handle Backspace
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // A backspace within 100 ms of the previous key counts as part of a scanner burst and
            // edits the buffer. A slower one, or one on an empty buffer, is passed on. lastKeyTime
            // has already been updated for this key.
            if (barcodeBuffer.isNotEmpty() && timeDiff < 100) {
                barcodeBuffer.deleteCharAt(barcodeBuffer.length - 1)
                return true
            }
            return false
        }

        // 数字/字母键写入缓冲并消费；空格及其他可打印字符写入缓冲但放行
        when (keyCode) {
            // Space is buffered but falls through to return false, so the key still reaches the
            // UI. A buffered space also makes matchesKnownCodeBelowMax false at Enter.
            KeyEvent.KEYCODE_SPACE -> barcodeBuffer.append(' ')
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                // KEYCODE_0..KEYCODE_9 are consecutive, so the offset maps, for example, KEYCODE_7
                // to '7'.
                barcodeBuffer.append((keyCode - KeyEvent.KEYCODE_0 + '0'.code).toChar())
                return true
            }
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> {
                barcodeBuffer.append((keyCode - KeyEvent.KEYCODE_NUMPAD_0 + '0'.code).toChar())
                return true
            }
            // Letter keys are stored upper-case whatever the shift state.
            KeyEvent.KEYCODE_A -> { barcodeBuffer.append('A'); return true }
            KeyEvent.KEYCODE_B -> { barcodeBuffer.append('B'); return true }
            KeyEvent.KEYCODE_C -> { barcodeBuffer.append('C'); return true }
            KeyEvent.KEYCODE_D -> { barcodeBuffer.append('D'); return true }
            KeyEvent.KEYCODE_E -> { barcodeBuffer.append('E'); return true }
            KeyEvent.KEYCODE_F -> { barcodeBuffer.append('F'); return true }
            KeyEvent.KEYCODE_G -> { barcodeBuffer.append('G'); return true }
            KeyEvent.KEYCODE_H -> { barcodeBuffer.append('H'); return true }
            KeyEvent.KEYCODE_I -> { barcodeBuffer.append('I'); return true }
            KeyEvent.KEYCODE_J -> { barcodeBuffer.append('J'); return true }
            KeyEvent.KEYCODE_K -> { barcodeBuffer.append('K'); return true }
            KeyEvent.KEYCODE_L -> { barcodeBuffer.append('L'); return true }
            KeyEvent.KEYCODE_M -> { barcodeBuffer.append('M'); return true }
            KeyEvent.KEYCODE_N -> { barcodeBuffer.append('N'); return true }
            KeyEvent.KEYCODE_O -> { barcodeBuffer.append('O'); return true }
            KeyEvent.KEYCODE_P -> { barcodeBuffer.append('P'); return true }
            KeyEvent.KEYCODE_Q -> { barcodeBuffer.append('Q'); return true }
            KeyEvent.KEYCODE_R -> { barcodeBuffer.append('R'); return true }
            KeyEvent.KEYCODE_S -> { barcodeBuffer.append('S'); return true }
            KeyEvent.KEYCODE_T -> { barcodeBuffer.append('T'); return true }
            KeyEvent.KEYCODE_U -> { barcodeBuffer.append('U'); return true }
            KeyEvent.KEYCODE_V -> { barcodeBuffer.append('V'); return true }
            KeyEvent.KEYCODE_W -> { barcodeBuffer.append('W'); return true }
            KeyEvent.KEYCODE_X -> { barcodeBuffer.append('X'); return true }
            KeyEvent.KEYCODE_Y -> { barcodeBuffer.append('Y'); return true }
            KeyEvent.KEYCODE_Z -> { barcodeBuffer.append('Z'); return true }
            else -> {
                if (keyChar > '\u0000' && (keyChar.isLetterOrDigit() || "-_.*+#@".contains(keyChar))) {
                    barcodeBuffer.append(keyChar)
                } else {
                    return false
                }
            }
        }

        return false
    }

    /**
     * Handle raw data from USB (for serial scanners)
     */
    fun onRawData(data: ByteArray) {
        // Unlike the serial thread, this decodes with the platform default charset and filters
        // nothing. It only requires at least 4 characters after trimming, and the callback runs on
        // the caller's thread.
        if (!enabled || data.isEmpty()) return

        val barcode = String(data).trim()
        if (barcode.isNotEmpty() && barcode.length >= 4) {
            Log.d(TAG, "Barcode from USB: $barcode")
            onBarcodeScanned?.invoke(barcode)
        }
    }

    /**
     * Cleanup resources
     */
    fun release() {
        // isScanning is cleared before the interrupt so that both thread loops end once their
        // current sleep is interrupted.
        isScanning = false
        scanThread?.interrupt()
        scanThread = null
        inputStream?.close()
        outputStream?.close()
        inputStream = null
        outputStream = null
        Log.d(TAG, "Scanner released")
    }
}
