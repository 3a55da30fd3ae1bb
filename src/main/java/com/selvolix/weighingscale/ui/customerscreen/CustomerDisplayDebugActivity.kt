/*
 * Provides a debug screen for a point-of-sale customer-facing display. It builds its whole UI in
 * code and lists every display that DisplayManager reports. It can start CustomerDisplayActivity
 * on a typed display ID or on one found by an automatic test. All work runs in one Main-dispatched
 * coroutine scope: display queries switch to IO and view updates come back to Main. A single text
 * view holds the output, which refreshDisplayInfo replaces and appendLog extends, while
 * setProgress disables the four buttons during work and isTestRunning keeps refreshes from
 * overwriting a running test's log.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Display
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 客显屏调试工具Activity
 * 用于检测和测试POS机客显屏功能
 */
class CustomerDisplayDebugActivity : Activity() {

    /**
     * Serves as both the display report and the running log; appendLog reads its current text back
     * to extend it.
     */
    internal lateinit var textViewDisplays: TextView
    internal lateinit var editTextDisplayId: EditText
    private lateinit var scrollView: ScrollView
    private lateinit var buttonRefresh: Button
    private lateinit var buttonLaunchPresentation: Button
    private lateinit var buttonLaunchActivity: Button
    private lateinit var buttonTestPresentation: Button
    private lateinit var progressBar: ProgressBar

    private val TAG = "CustomerDisplayDebug"
    /**
     * Stays null if the system service cannot be cast, and callers then fall back to an empty
     * array or a null result.
     */
    internal var displayManager: DisplayManager? = null
    /**
     * Because of SupervisorJob, one failed child coroutine does not cancel the others, and
     * launched bodies start on the main thread.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Written only inside Main blocks of runAutoTest, and read by onResume and by runAutoTest's
     * own guard.
     */
    internal var isTestRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(createDebugView())

        displayManager = getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager

        // 初始检测显示器
        refreshDisplayInfo()
    }

    override fun onResume() {
        super.onResume()
        // 每次回到前台时刷新
        if (!isTestRunning) {
            // refreshDisplayInfo replaces the whole text, so skipping it while a test runs keeps
            // the test log intact.
            refreshDisplayInfo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops pending coroutines before they can touch views of a destroyed
        // activity.
        scope.cancel()
    }

    /**
     * Assigns every lateinit view field, so it must run before any method that uses them; padding
     * values here are raw pixels.
     */
    private fun createDebugView(): View {
        val scrollContainer = ScrollView(this).apply {
            setPadding(16, 16, 16, 16)
        }

        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        // 标题
        mainLayout.addView(TextView(this).apply {
            text = "客显屏调试工具"
            textSize = 24f
            setPadding(0, 0, 0, 20)
        })

        // 显示器信息标题
        mainLayout.addView(TextView(this).apply {
            text = "=== 显示器信息 ==="
            textSize = 18f
            setPadding(0, 10, 0, 10)
        })

        // 显示器信息列表（日志追加后滚动外层ScrollView）
        scrollView = scrollContainer
        textViewDisplays = TextView(this).apply {
            text = "正在检测显示器..."
            textSize = 14f
            setBackgroundColor(0xFF1E1E1E.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(16, 16, 16, 16)
        }
        mainLayout.addView(textViewDisplays)

        // 刷新按钮
        buttonRefresh = Button(this).apply {
            text = "刷新显示器信息"
            setOnClickListener { refreshDisplayInfo() }
        }
        mainLayout.addView(buttonRefresh)

        // 分隔线
        mainLayout.addView(View(this).apply {
            setPadding(0, 20, 0, 20)
        })

        // 副屏ID输入
        mainLayout.addView(TextView(this).apply {
            text = "副屏 Display ID:"
            textSize = 16f
        })

        editTextDisplayId = EditText(this).apply {
            hint = "输入Display ID"
            // Number input offers digits only, so negative IDs cannot normally be typed.
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        mainLayout.addView(editTextDisplayId)

        // 按钮区域
        buttonLaunchPresentation = Button(this).apply {
            text = "1. 启动客显屏Activity（独立模式）"
            setOnClickListener {
                // Empty, non-numeric or overflowing text such as "99999999999" makes toIntOrNull
                // return null, so the fallback 0 (Display.DEFAULT_DISPLAY) targets the main
                // display.
                val displayId = editTextDisplayId.text.toString().toIntOrNull() ?: 0
                launchCustomerDisplayActivity(displayId)
            }
        }
        mainLayout.addView(buttonLaunchPresentation)

        // 额外刷新按钮
        buttonLaunchActivity = Button(this).apply {
            text = "2. 刷新副屏信息"
            setOnClickListener { refreshDisplayInfo() }
        }
        mainLayout.addView(buttonLaunchActivity)

        buttonTestPresentation = Button(this).apply {
            text = "3. 运行自动测试"
            setOnClickListener {
                // runAutoTest suspends, so it needs a coroutine; launching in scope ties it to the
                // activity's lifetime.
                scope.launch { runAutoTest() }
            }
        }
        mainLayout.addView(buttonTestPresentation)

        // 进度条
        progressBar = ProgressBar(this).apply {
            visibility = View.GONE
        }
        mainLayout.addView(progressBar)

        scrollContainer.addView(mainLayout)
        return scrollContainer
    }

    /**
     * 刷新显示器信息
     */
    private fun refreshDisplayInfo() {
        // Buttons are disabled before the coroutine starts, so repeated taps cannot queue several
        // refreshes.
        setProgress(true)

        scope.launch {
            // Any exception, or a null manager, yields an empty array, which then shows the
            // failure message.
            val displays = withContext(Dispatchers.IO) {
                try {
                    displayManager?.getDisplays() ?: emptyArray<Display>()
                } catch (e: Exception) {
                    emptyArray<Display>()
                }
            }

            withContext(Dispatchers.Main) {
                // Progress is cleared before the empty check, so the buttons are re-enabled even
                // when no displays are found.
                setProgress(false)

                if (displays.isEmpty()) {
                    textViewDisplays.text = "无法获取显示器信息"
                    // Leaves only the withContext block, which ends the coroutine without touching
                    // the scroll position.
                    return@withContext
                }

                val sb = StringBuilder()
                // appendLine plus the embedded newline leaves a blank line after the count.
                sb.appendLine("检测到 ${displays.size} 个显示器\n")

                for (display in displays) {
                    sb.appendLine("Display ID: ${display.displayId}")
                    sb.appendLine("  名称: ${display.name ?: "未知"}")
                    sb.appendLine("  状态: ${if (display.isValid) "有效" else "无效"}")
                    sb.appendLine("  Flags: ${display.flags}")

                    // Reports the physical pixel size of the display's current mode, not the app
                    // window size.
                    sb.appendLine("  分辨率: ${display.mode.physicalWidth}x${display.mode.physicalHeight}")
                    sb.appendLine("  刷新率: ${display.refreshRate}Hz")
                    // Shows true only when HDR capabilities exist and list at least one type; a
                    // null anywhere in the chain gives false.
                    sb.appendLine("  HDR支持: ${display.hdrCapabilities?.getSupportedHdrTypes()?.isNotEmpty() ?: false}")
                    sb.appendLine("")
                }

                textViewDisplays.text = sb.toString()
                // post defers scrolling until the new text is laid out, so the scroll reaches the
                // real bottom.
                scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
            }
        }
    }

    /**
     * 以Presentation模式初始化双屏
     */
    internal suspend fun launchPresentationMode() {
        withContext(Dispatchers.Main) {
            appendLog("=== 启动Presentation模式 ===")
            setProgress(true)
        }

        try {
            val result = CustomerDisplayHelper.initializeDualScreen(this, OnSecondaryDisplayFound(this))

            withContext(Dispatchers.Main) {
                appendLog("   结果: $result")
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                appendLog("   ✗ 启动失败: ${e.message}")
            }
        }

        withContext(Dispatchers.Main) {
            setProgress(false)
        }
    }

    /**
     * 启动客显屏Activity
     */
    private fun launchCustomerDisplayActivity(displayId: Int) {
        // Runs on the main thread from a click and does not toggle progress, so the buttons stay
        // enabled.
        appendLog("=== 启动客显屏Activity ===")
        appendLog("目标显示器: $displayId")

        try {
            // Only exceptions thrown synchronously are caught; the success message means the
            // request was sent, not that the screen appeared.
            CustomerDisplayActivity.launchOnDisplay(this, displayId)
            appendLog("✓ 启动请求已发送")
        } catch (e: Exception) {
            appendLog("✗ 启动失败: ${e.message}")
        }
    }

    /**
     * 运行自动测试
     */
    internal suspend fun runAutoTest() {
        // Rejects a second concurrent run; the flag is set in the first Main block, and
        // setProgress also disables the test button.
        if (isTestRunning) return

        withContext(Dispatchers.Main) {
            // Clearing the text first makes the test log start fresh instead of following the
            // display report.
            textViewDisplays.text = ""
            appendLog("=== 自动测试开始 ===")
            setProgress(true)
            isTestRunning = true
        }

        // 1. 检测显示器
        withContext(Dispatchers.Main) {
            appendLog("1. 检测显示器...")
        }
        // The overlay-permission result is only logged and does not affect later steps.
        val hasOverlay = Settings.canDrawOverlays(this@CustomerDisplayDebugActivity)
        withContext(Dispatchers.Main) {
            appendLog("   悬浮窗权限: ${if (hasOverlay) "已授权" else "未授权"}")
        }

        // 2. 获取显示器列表
        withContext(Dispatchers.Main) {
            appendLog("2. 获取显示器列表...")
        }
        // Unlike refreshDisplayInfo, there is no try/catch here, and a null manager gives null.
        val displays = withContext(Dispatchers.IO) {
            displayManager?.getDisplays()
        }

        withContext(Dispatchers.Main) {
            if (displays == null || displays.isEmpty()) {
                appendLog("   ✗ 无法获取显示器列表")
            } else {
                appendLog("   ✓ 检测到 ${displays.size} 个显示器")
            }
        }

        // 3. 查找副屏
        if (displays == null || displays.size < 2) {
            withContext(Dispatchers.Main) {
                appendLog("3. ✗ 未检测到副屏")
                appendLog("   测试终止: 客显屏不存在或未连接")
                setProgress(false)
                isTestRunning = false
            }
        } else {
            withContext(Dispatchers.Main) {
                appendLog("3. 查找副屏...")
            }
            val secondaryDisplay = withContext(Dispatchers.Default) {
                // Picks the first non-default ID in the array order; for example, IDs [0, 2, 3]
                // give display 2.
                displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
            }

            withContext(Dispatchers.Main) {
                if (secondaryDisplay == null) {
                    appendLog("   ✗ 无法识别副屏")
                } else {
                    appendLog("   ✓ 找到副屏 ID: ${secondaryDisplay.displayId}")
                }
            }

            // 4. 启动客显屏
            secondaryDisplay?.let { display ->
                withContext(Dispatchers.Main) {
                    appendLog("4. 启动客显屏...")
                    appendLog("   目标显示器: ${display.displayId}")
                }

                // A launch failure is logged and does not abort the test, so the completion block
                // still runs.
                try {
                    CustomerDisplayActivity.launchOnDisplay(
                        this@CustomerDisplayDebugActivity,
                        display.displayId
                    )

                    withContext(Dispatchers.Main) {
                        appendLog("   ✓ 启动请求已发送")
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        appendLog("   ✗ 启动失败: ${e.message}")
                    }
                }
            }
        }

        withContext(Dispatchers.Main) {
            appendLog("=== 测试完成 ===")
            setProgress(false)
            isTestRunning = false
        }
    }

    /**
     * Touches views, so callers must be on the main thread; all four buttons are toggled together
     * with the progress bar.
     */
    internal fun setProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        buttonRefresh.isEnabled = !show
        buttonLaunchPresentation.isEnabled = !show
        buttonLaunchActivity.isEnabled = !show
        buttonTestPresentation.isEnabled = !show
    }

    internal fun appendLog(message: String) {
        // Rebuilds the full string on each call, and the leading newline means the first entry
        // after a clear, for example "" + "\n" + "=== ...", begins with a blank line.
        textViewDisplays.text = textViewDisplays.text.toString() + "\n" + message
        scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
    }
}
