/*
 * Probes serial device paths for a cash drawer by configuring each one with stty and writing
 * drawer command bytes to it, logging every attempt to an on-screen text view. Automatic mode
 * walks every listed port, every baud rate with each of its parity/stop options, and every
 * command; manual mode uses the port and settings picked in the spinners. Both modes run on the IO
 * dispatcher and share configurePort, sendCommandAndCheck and log. Log hands each line to the main
 * looper, so background threads never touch views directly.
 */
package com.selvolix.weighingscale.test

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.selvolix.weighingscale.R
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.io.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Cash drawer serial port discovery tool.
 * Tries every combination of serial port, baud rate and drawer command.
 */
class CashDrawerSerialTestActivity : Activity() {

    private val TAG = ""
    /**
     * Main-thread handler used by log and the success dialog, so UI work posted from IO coroutines
     * runs on the UI thread in posting order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var tvLog: TextView
    private lateinit var scrollView: ScrollView

    // Candidate serial port devices (path to display name)
    private val serialPorts = listOf(
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to ""
    )

    // Baud rates with their stty parity/stop options
    private val serialConfigs = listOf(
        "9600" to listOf("", "", "", "", ""),
        "19200" to listOf("", ""),
        "38400" to listOf(""),
        "" to listOf("")
    )

    // Cash drawer command templates
    private val drawerCommands = listOf(
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf(),
        "" to byteArrayOf()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash_drawer_serial_test)

        // Must come before any queued log message executes, because log writes to the lateinit
        // tvLog and scrollView.
        initViews()

        log("")
        log("请确保钱箱已连接到收银机的RJ11接口\n")

        showAvailablePorts()
    }

    private fun initViews() {
        tvLog = findViewById(R.id.tvLog)
        scrollView = findViewById(R.id.scrollView)

        findViewById<Button>(R.id.btnAutoTest).setOnClickListener {
            autoTestAllPorts()
        }

        findViewById<Button>(R.id.btnManualTest).setOnClickListener {
            manualTestPort()
        }

        findViewById<Button>(R.id.btnClearLog).setOnClickListener {
            tvLog.text = ""
        }

        // Port list
        val spinner = findViewById<Spinner>(R.id.spinnerPort)
        // Spinner positions match serialPorts indices, which manualTestPort relies on to look up
        // the device path.
        spinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            serialPorts.map { it.second }
        )

        // Baud rate list
        val spinnerBaud = findViewById<Spinner>(R.id.spinnerBaud)
        spinnerBaud.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            serialConfigs.map { it.first }
        )
    }

    private fun showAvailablePorts() {
        log("")
        for ((path, name) in serialPorts) {
            val file = java.io.File(path)
            if (file.exists()) {
                // A dash marks a missing read or write permission; a path that does not exist is
                // logged by name only.
                val permission = if (file.canRead()) "" else "-"
                val write = if (file.canWrite()) "" else "-"
                log("$name [$permission$write]")
            } else {
                log("$name")
            }
        }
        log("")
    }

    /**
     * Each existing writable port gets one send per parity/stop option per command. That is 9
     * options times 11 commands, or 99 sends, each taking about 650 ms (three 50 ms pauses plus
     * 500 ms), so roughly 64 seconds per port.
     */
    private fun autoTestAllPorts() {
        CoroutineScope(Dispatchers.IO).launch {
            log("=== 开始自动测试所有串口 ===\n")

            var foundValidConfig = false

            for ((portPath, portName) in serialPorts) {
                val file = java.io.File(portPath)

                if (!file.exists()) {
                    log("$portName")
                    continue
                }

                // Ports that exist but cannot be written are skipped, because sendCommandAndCheck
                // opens the path for writing.
                if (!file.canWrite()) {
                    log("$portName")
                    continue
                }

                log("========================================")
                log("$portName")
                log("========================================")

                for ((baud, parityStops) in serialConfigs) {
                    for (parityStop in parityStops) {
                        val config = "$baud $parityStop"

                        // Commands are sent only when configurePort returns true, and it returns
                        // false only when it throws.
                        if (configurePort(portPath, baud, parityStop)) {
                            for ((commandName, command) in drawerCommands) {
                                // Any send that finishes without an exception counts as a found
                                // configuration; no reply from the drawer is read.
                                if (sendCommandAndCheck(portPath, command, config, commandName)) {
                                    foundValidConfig = true
                                }
                            }
                        }
                    }
                }

                log("")
            }

            if (foundValidConfig) {
                mainHandler.post {
                    AlertDialog.Builder(this@CashDrawerSerialTestActivity)
                        .setTitle("")
                        .setMessage("找到了可以打开钱箱的串口配置!\n\n请记录下日志中显示的配置参数。")
                        .setPositiveButton("", null)
                        .show()
                }
            } else {
                log("========================================")
                log("❌ 未找到可用的钱箱配置")
                log("========================================")
                log("")
                log("1. 钱箱是否正确连接到RJ11接口")
                log("2. 钱箱的电源是否开启")
                log("3. 收银机是否有其他RJ11接口")
            }
        }
    }

    private fun manualTestPort() {
        val spinnerPort = findViewById<Spinner>(R.id.spinnerPort)
        val portIndex = spinnerPort.selectedItemPosition
        // An invalid selection position makes getOrNull return null, so the click does nothing.
        val (portPath, portName) = serialPorts.getOrNull(portIndex) ?: return

        val spinnerBaud = findViewById<Spinner>(R.id.spinnerBaud)
        val baudIndex = spinnerBaud.selectedItemPosition
        // If no baud entry matches the selected position, 9600 is used.
        val baud = serialConfigs.getOrNull(baudIndex)?.first ?: "9600"

        val spinnerParity = findViewById<Spinner>(R.id.spinnerParity)
        // A null selection gives an empty string, so stty then runs with no parity/stop option.
        val parityStop = spinnerParity.selectedItem?.toString() ?: ""

        CoroutineScope(Dispatchers.IO).launch {
            log("$portName ===")
            log("$baud$parityStop\n")

            if (!configurePort(portPath, baud, parityStop)) {
                log("")
                return@launch
            }

            for ((commandName, command) in drawerCommands) {
                sendCommandAndCheck(portPath, command, "$baud $parityStop", commandName)
            }
        }
    }

    private fun configurePort(portPath: String, baud: String, parityStop: String): Boolean {
        try {
            // Known baud strings pass through unchanged; any other value becomes 9600.
            val baudValue = when (baud) {
                "9600" -> "9600"
                "19200" -> "19200"
                "38400" -> "38400"
                "" -> ""
                else -> "9600"
            }

            val cmd = "stty -F $portPath $baudValue $parityStop raw -echo -echoe -echok -echoctl -echoke"
            val result = runCommand(cmd)
            // Output containing "cannot" is only logged, and the method still returns true, so the
            // caller goes on to send commands.
            if (result.isNotEmpty() && result.contains("cannot")) {
                log("$result")
            }

            return true
        } catch (e: Exception) {
            log("${e.message}")
            return false
        }
    }

    private fun sendCommandAndCheck(portPath: String, command: ByteArray, config: String, commandName: String): Boolean {
        try {
            // The use block closes the stream after the three writes, so each call opens the
            // device again.
            FileOutputStream(portPath).use { outputStream ->
                // Send the command three times
                repeat(3) {
                    outputStream.write(command)
                    outputStream.flush()
                    Thread.sleep(50)
                }
            }

            log("$commandName ($config)")
            log("${command.joinToString(" ") { "".format(it) }}")

            // Short wait
            Thread.sleep(500)

            return true
        } catch (e: Exception) {
            log("$commandName - ${e.message}")
            return false
        }
    }

    private fun runCommand(cmd: String): String {
        return try {
            // The whole stty line is passed as the third element of the exec array. Stdout is read
            // to its end before stderr, then the process gets up to two seconds to exit, and the
            // combined text is returned either way.
            val process = Runtime.getRuntime().exec(arrayOf("", "", cmd))
            val stdInput = BufferedReader(InputStreamReader(process.inputStream))
            val stdError = BufferedReader(InputStreamReader(process.errorStream))
            val output = stdInput.readText() + stdError.readText()
            process.waitFor(2, TimeUnit.SECONDS)
            output
        } catch (e: Exception) {
            "Error: ${e.message}"
        }
    }

    private fun log(msg: String) {
        mainHandler.post {
            tvLog.append("$msg\n")
            // Scrolling is posted again so it runs after the appended text is laid out, keeping
            // the newest line visible.
            scrollView.post {
                scrollView.fullScroll(android.view.View.FOCUS_DOWN)
            }
        }
    }
}
