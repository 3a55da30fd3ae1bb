/*
 * Runs the cashier screen. onCreate wires up logging, the view model, full-screen and keep-awake
 * flags, the Compose content, the scan-key bridge, update checks and a delayed dual-screen setup.
 * Hardware keys pass through dispatchKeyEvent, which lets keys through to the system when logged
 * out or when they come from the soft keyboard, and otherwise offers them to the view model. A
 * side observer buffers the same keys and posts a re-injection when a fast alphanumeric string
 * ends in Enter. Focus is defended by a delayed recovery after focus loss, a polling loop started
 * in onResume and a 1-pixel relay overlay. Customer-screen content leaves only as broadcast
 * intents.
 */
package com.selvolix.weighingscale

import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.selvolix.weighingscale.service.AppFocusGuard
import com.selvolix.weighingscale.service.AppLogCollector
import com.selvolix.weighingscale.service.LogAutoUploader
import com.selvolix.weighingscale.service.PaymentVoiceService
import com.selvolix.weighingscale.service.ScanKeyBridge
import com.selvolix.weighingscale.ui.customerscreen.CustomerDisplayActivity
import com.selvolix.weighingscale.ui.customerscreen.CustomerDisplayHelper
import com.selvolix.weighingscale.ui.customerscreen.CustomerDisplayPresentation
import com.selvolix.weighingscale.ui.customerscreen.CustomerDisplayService
import com.selvolix.weighingscale.ui.main.CustomerDisplayData
import com.selvolix.weighingscale.ui.main.CustomerDisplayMode
import com.selvolix.weighingscale.ui.main.MainViewModel
import com.selvolix.weighingscale.ui.main.PaymentType
import com.selvolix.weighingscale.ui.theme.SelvoLixTheme
import com.selvolix.weighingscale.util.AppUpdater

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * 主Activity：集成原生双屏客显功能
 */
class MainActivity : ComponentActivity() {

    internal val TAG = "MainActivity"
    /**
     * Fixed at false, so every Log.d guarded by it in dispatchKeyEvent is skipped; setting it to
     * true logs each key-down and whether the view model consumed it.
     */
    private val LOG_KEY_EVENTS = false  // 键盘事件调试开关
    /**
     * One Gson instance is reused by sendCustomerDisplayBroadcast to serialise both the cart list
     * and the aggregate QR list on every update.
     */
    private val cdGson = Gson()  // 购物车/聚合收款码序列化（客显用）
    /**
     * Assigned in onCreate before setContent, the launchers, the key bridge or any broadcast can
     * read it; reaching it earlier would throw UninitializedPropertyAccessException.
     */
    lateinit var viewModel: MainViewModel

    // 全局更新提示：托管在 MainActivity 的浮层状态，由 AppUpdater 通过 setPromptHost 写入
    val updatePromptState = mutableStateOf<AppUpdater.VersionInfo?>(null)
    /**
     * Set together with updatePromptState by the host lambda registered with AppUpdater in
     * onCreate, and null until the first prompt arrives.
     */
    var updatePromptAction: (() -> Unit)? = null       // 点【立即升级】回调
    var updatePromptLaterAction: (() -> Unit)? = null  // 【稍后提醒】回调
    var updatePromptShownCallback: (() -> Unit)? = null // 提示真正显示时回调

    // 设置页返回后从本地重新加载设置
    val syncSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code and data are ignored, so any return from the launched screen, including
        // a cancel, reloads settings.
        viewModel.reloadFromLocal()
    }

    // 调试页关闭后收银设备回到设置中的（调试页可能断开或改接了打印机）
    val debugLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Re-initialises devices with the settings current at the moment the launched screen
        // returns, whatever its result code.
        viewModel.initDevices(viewModel.uiState.value.settings)
    }

    /**
     * Main-looper handler shared by the delayed dual-screen setup, focus recovery, bootstrap
     * polling, welcome data, update checks and the log-upload loop; onDestroy drops all of its
     * pending callbacks at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 双屏相关
    private var displayManager: DisplayManager? = null
    /**
     * Filled by the callback passed to CustomerDisplayHelper.initializeDualScreen, and set back to
     * null when that display is removed.
     */
    private var secondaryDisplay: Display? = null
    /**
     * Created lazily by showCustomerPresentationInternal; on pause it is hidden rather than
     * dismissed, so onResume shows the same instance again.
     */
    private var customerPresentation: CustomerDisplayPresentation? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    /**
     * True from the end of onCreate until onDestroy; a display-added event that arrives while it
     * is false only sets pendingDualScreenSetup.
     */
    private var isActivityReady = false
    /**
     * Set only on a SUCCESS result; cleared when the chosen display is removed or the activity is
     * destroyed, which lets initializeDualScreen run again.
     */
    private var isDualScreenInitialized = false
    /**
     * Consumed by onResume, which retries setup 500 ms later.
     */
    private var pendingDualScreenSetup = false

    /**
     * Order matters here: the log collector starts first so every later step can log through it,
     * and the view model exists before setContent, the key bridge and the update host read it.
     * isActivityReady is set after content setup, so the 2 s dual-screen check sees it true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Toast.makeText(this, "收银台 v1.4.449", Toast.LENGTH_LONG).show()
        AppLogCollector.init(this)
        AppLogCollector.i(TAG, "MainActivity onCreate 开始")
        AppLogCollector.i(TAG, "[扫码诊断 v1.4.422] 按键分流已加载：未登录/IME 放行/扫码链未处理 均留痕")
        AppLogCollector.i(TAG, "[扫码诊断 v1.4.424] 放行门旁路观察器已加载：判据=主链是否投递 补投延后 阈值150ms/3000ms")

        // 日志自动上传 + 前台兜底检查
        LogAutoUploader.schedule(this)
        // The loop guards itself against a second start and runs alongside the scheduled uploader.
        startLogUploadFallbackLoop()

        // 初始化ViewModel
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        viewModel.attachActivity(this)
        // Paired with PaymentVoiceService.shutdown in onDestroy.
        PaymentVoiceService.init(this)

        // 设置全屏
        setupFullScreen()
        
        // 防休眠设置
        keepScreenOn()
        
        // 初始化DisplayManager
        setupDisplayManager()

        // 检查浮窗权限（用于双屏显示）- 延迟执行，确保在UI线程
        window.decorView.post {
            // Deferred through the decor view's message queue, so the toast appears after onCreate
            // returns; any exception is only logged.
            try {
                checkOverlayPermission()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to check overlay permission: ${e.message}", e)
            }
        }

        // 设置内容视图
        try {
            setContent {
                val isLoggedIn = viewModel.loggedIn.collectAsState()
                // The mapped, deduplicated flow is built inside remember so recomposition reuses
                // one flow instead of restarting collection; the initial value is read
                // synchronously so the first frame already has settings.
                val settings = remember { viewModel.uiState.map { it.settings }.distinctUntilChanged() }.collectAsState(initial = viewModel.uiState.value.settings)
                val autoLoginNotice = viewModel.autoLoginNotice.collectAsState()
                val autoLoggingIn = viewModel.autoLoggingIn.collectAsState()
                val rememberedLoginAvailable = viewModel.rememberedLoginAvailable.collectAsState()

                SelvoLixTheme {
                    // MainActivityOnCreateContent returns a lambda that is invoked at once inside
                    // the theme.
                    MainActivityOnCreateContent(this, isLoggedIn, settings, autoLoginNotice, autoLoggingIn, rememberedLoginAvailable)()
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable, not just Exception, keeps the activity alive with a toast when
            // content setup fails.
            Log.e(TAG, "Compose setContent 崩溃: ${e.message}", e)
            Toast.makeText(this, "界面初始化失败: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }

        // 标记Activity已准备好
        isActivityReady = true

        // 延迟初始化双屏（等待Activity完全就绪）
        handler.postDelayed({
            // Checked again when the 2 s delay fires, because onDestroy may have cleared readiness
            // or a display-added event may already have finished setup.
            if (isActivityReady && !isDualScreenInitialized) {
                initializeDualScreen()
            }
        }, 2000)  // 延迟2秒等待系统就绪

        // 扫码按键桥：无障碍服务转发的按键交给本 Activity 的分发链
        ScanKeyBridge.sink = { ev -> dispatchKeyEvent(ev) }
        // The sink set above sends keys forwarded through ScanKeyBridge into this activity's
        // dispatchKeyEvent, so they pass the same login and IME gates as window keys; onDestroy
        // sets it back to null.
        AppLogCollector.i(TAG, "[扫码按键桥 v1.4.445] 已注册（无障碍服务启用后开机扫码不依赖窗口焦点）")

        // 注册更新提示浮层宿主，并延迟静默检查更新
        try {
            // The host only stores the version info and the three callbacks in this activity's
            // state; the prompt is drawn by whatever content observes updatePromptState. A failed
            // registration is only logged, and the update checks below still run.
            AppUpdater.setPromptHost { info, onUpgrade, onLater, onShown ->
                updatePromptState.value = info
                updatePromptAction = onUpgrade
                updatePromptLaterAction = onLater
                updatePromptShownCallback = onShown
            }
            AppLogCollector.i(
                TAG,
                "[升级提示 v1.4.435] 已注册非模态浮层渲染器（不抢输入焦点；v1.4.432 版浮层被 MainScreen 盖住导致提示从不显示，已在 v1.4.435 修复层级）"
            )
        } catch (e: Exception) {
            AppLogCollector.w(TAG, "[升级提示 v1.4.432] 注册浮层渲染器失败，回退原生弹窗: ${e.message}")
        }
        handler.postDelayed({
            // Runs 3 s after creation and the auto-upgrade check below runs at 5 s; both are
            // queued on the shared handler, so destroying the activity earlier cancels them.
            try { AppUpdater.checkForUpdate(this, lifecycleScope, true) } catch (e: Exception) { Log.e(TAG, "检查更新异常: ${e.message}") }
        }, 3000)

        // 静默检查是否需要自动升级
        handler.postDelayed({
            try { AppUpdater.checkAndAutoUpgrade(this, lifecycleScope) } catch (e: Exception) { Log.e(TAG, "静默自动升级异常: ${e.message}") }
        }, 5000)

        // 前台周期静默检查更新
        startUpdatePolling()
    }

    /** 前台周期静默检查：每 UPDATE_POLL_INTERVAL_MS 跑一次 checkForUpdate */
    private val updateCheckHandler = Handler(Looper.getMainLooper())
    private var updateCheckRunnable: Runnable? = null

    /**
     * 30 × 60,000 = 1,800,000 ms, so the first periodic check comes 30 minutes after onCreate; the
     * 3 s check covers startup.
     */
    private val UPDATE_POLL_INTERVAL_MS = 30 * 60_000L  // 30 分钟

    private fun startUpdatePolling() {
        // Only a zero or negative interval disables polling.
        if (UPDATE_POLL_INTERVAL_MS <= 0L) return
        val runnable = object : Runnable {
            override fun run() {
                try { AppUpdater.checkForUpdate(this@MainActivity, lifecycleScope, true) } catch (e: Exception) { Log.e(TAG, "静默检查更新异常: ${e.message}") }
                // Rescheduled after the try/catch, so a failing check does not break the 30-minute
                // chain; onDestroy removes it through updateCheckRunnable.
                updateCheckHandler.postDelayed(this, UPDATE_POLL_INTERVAL_MS)
            }
        }
        updateCheckRunnable = runnable
        updateCheckHandler.postDelayed(runnable, UPDATE_POLL_INTERVAL_MS)
    }
    
    /**
     * 设置DisplayManager
     */
    private fun setupDisplayManager() {
        // as? leaves displayManager null when the service is missing, and the later register and
        // unregister calls then do nothing.
        displayManager = getSystemService(DISPLAY_SERVICE) as? DisplayManager

        // 监听显示器变化
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
                Log.d(TAG, "检测到新显示器: $displayId")
                // Posted to the handler; before the activity is ready the setup is only recorded,
                // and onResume performs it.
                handler.post {
                    if (isActivityReady) {
                        initializeDualScreen()
                    } else {
                        pendingDualScreenSetup = true
                    }
                }
            }

            override fun onDisplayRemoved(displayId: Int) {
                Log.d(TAG, "显示器已移除: $displayId")
                // Only removal of the display this activity chose changes state. Clearing the
                // initialised flag lets a later display-added event or onResume set up the
                // customer screen again.
                if (secondaryDisplay?.displayId == displayId) {
                    secondaryDisplay = null
                    isDualScreenInitialized = false
                    customerPresentation?.dismiss()
                    customerPresentation = null
                }
            }

            override fun onDisplayChanged(displayId: Int) {
                Log.d(TAG, "显示器配置已更改: $displayId")
            }
        }
        displayListener = listener

        // Callbacks arrive on the main looper, so the listener touches the same fields as the
        // handler code without extra synchronisation.
        displayManager?.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
    }

    /** 旁路扫码观察开关 */
    private val PASSTHROUGH_SCAN_ENABLED = true

    /** 系统软件键盘（IME）是否可见，依据系统 WindowInsets */
    private fun isSystemImeVisible(): Boolean {
        // Returns false while the decor view has no root insets yet, so keys are then treated as
        // if no soft keyboard were showing.
        val ins = ViewCompat.getRootWindowInsets(window.decorView)
        return ins != null && ins.isVisible(WindowInsetsCompat.Type.ime())
    }

    /** 物理按键判定：deviceId<0 或 InputDevice 标记为虚拟设备的视为非物理键 */
    private fun isPhysicalKeyboardEvent(event: KeyEvent): Boolean {
        // A negative device id counts as non-physical; an event without an InputDevice object
        // counts as physical, so unknown sources still reach the scan chain.
        if (event.deviceId < 0) return false
        val dev = event.device ?: return true
        return !dev.isVirtual
    }

    // 放行日志限频：每3秒最多1条
    private var lastImePassthroughLog = 0L
    private fun logImePassthrough(reason: String) {
        val now = SystemClock.elapsedRealtime()
        // Example: with the last log at 10,000 ms, a call at 12,999 ms is dropped and a call at
        // 13,000 ms is logged and becomes the new stamp.
        if (now - lastImePassthroughLog < 3000L) return
        lastImePassthroughLog = now
        AppLogCollector.i(TAG, "[扫码诊断 v1.4.422] 按键放行：$reason")
    }

    /** 取按键对应字符：优先显示标签，否则用 unicode 字符，取不到为 '\u0000' */
    private fun keyCharForPassthrough(event: KeyEvent): Char {
        return try {
            val map = event.keyCharacterMap
            // The display label depends only on the key code, so the observer gets the same
            // character whatever the meta state. Without a label, unicodeChar is used; failing
            // both, NUL is returned, which the observer ignores because it is not a letter or
            // digit.
            val c = map?.getDisplayLabel(event.keyCode) ?: '\u0000'
            if (c != '\u0000') c else if (event.unicodeChar > 0) event.unicodeChar.toChar() else '\u0000'
        } catch (e: Exception) {
            // Any exception from the character map falls back to the unicode value alone.
            if (event.unicodeChar > 0) event.unicodeChar.toChar() else '\u0000'
        }
    }

    // 放行门旁路观察器：旁路累计字母数字键，回车时若整串像扫码枪输入（8-24 位、快速连发、总耗时≤3s），
    // 交给业务层补投；本观察不消费任何事件。
    private val passthroughBuffer = StringBuilder()
    /**
     * Counts keys that arrived within 150 ms of the previous key in the current string; an Enter
     * needs at least 3 of them before injection.
     */
    private var passthroughFastGaps = 0
    /**
     * Time of the last letter, digit or Enter; a gap of more than 3 s before the next letter or
     * digit starts a new string.
     */
    private var passthroughLastKeyAt = 0L
    private var passthroughFirstKeyAt = 0L          // 首键时间，用于计算总耗时
    /**
     * Set by dispatchKeyEvent whenever the view model handles a key during the current string; it
     * is passed along for logging.
     */
    private var passthroughMainConsumed = false     // 本串是否有按键被主链消费
    /**
     * Written by dispatchKeyEvent after observation, so at Enter it names the gate that last
     * passed a key of this string; it is handed to the view model with the injected code.
     */
    private var passthroughGate = ""                // 本串最后一次放行的门描述

    // 补投前校验登录态与主链是否已投递，再交给 viewModel.onPassthroughBarcode
    internal fun traceAndInjectPassthroughBarcode(code: String, fastGaps: Int, totalMs: Long, gate: String, mainConsumed: Boolean, deviceId: Int) {
        try {
            if (!viewModel.loggedIn.value) {
                AppLogCollector.w(TAG, "[扫码取证 v1.4.424] 识别出枪码 $code 但未登录，按登录门规则丢弃")
                return
            }
            if (viewModel.wasMainBarcodeHandled(code)) {
                AppLogCollector.i(TAG, "[扫码自愈 v1.4.424] 主链已投递 $code，旁路不补投（防重复加购）")
                return
            }
            AppLogCollector.i(TAG, "[扫码自愈 v1.4.424] 放行门丢整串枪码 ⇒ 旁路补投业务层 barcode=$code 连发=$fastGaps 总耗时=${totalMs}ms 门=$gate 主链曾消费=$mainConsumed deviceId=$deviceId")
            viewModel.onPassthroughBarcode(code, gate)
        } catch (e: Exception) {
            AppLogCollector.w(TAG, "[扫码自愈 v1.4.424] 补投异常：${e.message}")
        }
    }

    /**
     * Sees every key before any gate, including keys that are later consumed, and never consumes
     * anything itself. Only key-down events count; Enter closes the current string and letters or
     * digits extend it.
     */
    private fun observePassthroughKey(event: KeyEvent, keyChar: Char) {
        if (!PASSTHROUGH_SCAN_ENABLED) return
        if (event.action != KeyEvent.ACTION_DOWN) return
        val now = SystemClock.elapsedRealtime()
        val isEnter = event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        if (isEnter) {
            val code = passthroughBuffer.toString()
            // Example: 13 digits typed about 30 ms apart, then Enter within 1 s: length 13 is
            // within 8..24, all characters are alphanumeric, at least 12 fast gaps ≥ 3, elapsed ≤
            // 3,000 ms, so the code is injected. Six characters, or keys 200 ms apart, fail.
            val looksLikeScan = code.length in 8..24 && code.all { it.isLetterOrDigit() }   // 8-24 位字母数字
            // 总耗时 = 首键→回车
            val totalElapsed = if (passthroughFirstKeyAt > 0) now - passthroughFirstKeyAt else Long.MAX_VALUE
            val shouldInject = looksLikeScan && passthroughFastGaps >= 3 && totalElapsed <= 3000L
            if (shouldInject) {
                val fastGaps = passthroughFastGaps
                val mainConsumed = passthroughMainConsumed
                val gate = passthroughGate
                val deviceId = event.deviceId
                val totalMs = totalElapsed
                // post 延后补投，让同一回车的主链处理先完成，再判断主链是否已投递
                Handler(Looper.getMainLooper()).post(PassthroughBarcodeInjection(this, code, fastGaps, totalMs, gate, mainConsumed, deviceId))
            } else if (code.isNotEmpty()) {
                AppLogCollector.w(TAG, "[扫码取证 v1.4.424] 回车收到非枪码输入 len=${code.length} 连发=$passthroughFastGaps 总耗时=${totalElapsed}ms 门=$passthroughGate ⇒ 不补投")
            }
            // Enter resets all string state and stamps its own time, so a letter arriving within
            // 150 ms after it already counts as a fast gap for the next string.
            passthroughBuffer.setLength(0); passthroughFastGaps = 0; passthroughFirstKeyAt = 0L; passthroughMainConsumed = false; passthroughGate = ""; passthroughLastKeyAt = now; return
        }
        // Other keys, including NUL, neither extend nor reset the string and leave the last-key
        // time unchanged.
        if (!keyChar.isLetterOrDigit()) return
        val delta = now - passthroughLastKeyAt
        // Example: keys at 0, 40 and 80 ms, then one at 3,100 ms: delta 3,020 > 3,000, so the
        // buffer restarts with that key and the first-key time becomes 3,100.
        if (passthroughBuffer.isEmpty() || delta > 3000L) {   // 超过 3s 无键即清零重新开始一串
            passthroughBuffer.setLength(0); passthroughFastGaps = 0; passthroughMainConsumed = false; passthroughGate = ""; passthroughFirstKeyAt = now
        }
        // Gaps of 0 to 150 ms inclusive count as fast. The buffer stops growing at 64 characters,
        // above the 24-character limit, so an overlong string fails the length test.
        if (delta in 0..150) passthroughFastGaps++
        if (passthroughBuffer.length < 64) passthroughBuffer.append(keyChar)
        passthroughLastKeyAt = now
    }

    /**
     * 拦截硬件按键事件（扫码枪）
     *
     * 未登录：全部放行给系统；系统软键盘可见且为非物理键：放行给输入框；
     * 其余按下事件交 ViewModel 处理，已处理则消费，未处理继续传递。
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Observation comes before every gate, so the side buffer also sees keys that are passed
        // to the system or consumed by the view model.
        observePassthroughKey(event, keyCharForPassthrough(event))
        // 登录门：未登录一律放行给系统，不进扫码链
        if (!viewModel.loggedIn.value) {
            logImePassthrough("未登录（登录门）⇒ 全部按键放行给系统，不走扫码链")
            passthroughGate = "登录门"
            return super.dispatchKeyEvent(event)
        }
        // 软键盘可见时：非物理键放行给输入框，物理 HID 键仍走扫码链
        if (isSystemImeVisible()) {
            // With the soft keyboard showing, only virtual or negative-id devices skip the scan
            // chain; a physical scanner keeps feeding the view model even while a text field has
            // the keyboard open.
            if (!isPhysicalKeyboardEvent(event)) {
                logImePassthrough("软件输入法按键直接放行（不走扫码链）deviceId=${event.deviceId} device=${event.device?.name} virtual=${event.device?.isVirtual} source=${event.source}")
                passthroughGate = "IME软件输入法(deviceId=${event.deviceId})"
                return super.dispatchKeyEvent(event)   // 不消费，让系统继续把字符投给输入框
            }
            logImePassthrough("物理 HID 按键 deviceId=${event.deviceId} 仍交扫码链处理")
        }

        // Only down and multiple actions are offered to the view model; key-up events always fall
        // through to the default dispatch, even when the matching down was consumed.
        if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_MULTIPLE) {
            val keyCode = event.keyCode

            // 获取按键对应的字符
            val keyChar = try {
                // Same label-then-unicode-then-NUL rule as keyCharForPassthrough; a NUL character
                // is still passed to the view model together with the key code.
                val map = event.keyCharacterMap
                val c = map?.getDisplayLabel(keyCode) ?: '\u0000'
                if (c != '\u0000') c else if (event.unicodeChar > 0) event.unicodeChar.toChar() else '\u0000'
            } catch (e: Exception) {
                if (event.unicodeChar > 0) event.unicodeChar.toChar() else '\u0000'
            }

            if (LOG_KEY_EVENTS) {
                Log.d(TAG, "dispatchKeyEvent: keyCode=$keyCode, keyChar=$keyChar, unicode=${event.unicodeChar}, action=${event.action}")
            }

            // 委托给ViewModel处理按键事件
            val handled = viewModel.onKeyEvent(keyCode, keyChar)
            // A true result marks the current side string as touched by the main chain and
            // consumes the event, so no view receives it.
            if (handled) { passthroughMainConsumed = true }

            if (handled) {
                // ViewModel已处理，消费事件
                if (LOG_KEY_EVENTS) {
                    Log.d(TAG, "dispatchKeyEvent: ViewModel已处理按键 $keyCode，消费事件")
                }
                return true
            }

            // 未处理的按键继续传递给系统（如搜索框输入）
            logImePassthrough("扫码链未处理 keyCode=$keyCode deviceId=${event.deviceId} ⇒ 传给输入框")
            // Unhandled down events go on to the default dispatch, where a focused text field can
            // take them.
            passthroughGate = "扫码链未处理"
            if (LOG_KEY_EVENTS) {
                Log.d(TAG, "dispatchKeyEvent: ViewModel未处理按键 $keyCode，继续传递给搜索框")
            }
        }

        // 其他事件继续正常传递给搜索框等组件
        return super.dispatchKeyEvent(event)
    }

    /**
     * Elapsed-realtime stamp of the last focus loss, or 0 while focused; onResume and the second
     * recovery attempt read it to tell whether focus is still missing.
     */
    private var focusLostAt = 0L
    /**
     * Limits recovery to one attempt per focus loss; it is reset on both gain and loss.
     */
    private var focusRecoverTried = false

    /**
     * 窗口焦点监听：记录焦点变化；失焦 800ms 后尝试收起输入法并抢回焦点。
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val now = SystemClock.elapsedRealtime()
        // A focus gain clears the loss state and removes the relay overlay, because the main
        // window can take keys itself again.
        if (hasFocus) {
            val lostMs = if (focusLostAt > 0) now - focusLostAt else 0L
            AppLogCollector.i(TAG, "[焦点诊断 v1.4.433] 窗口【获得】焦点${if (lostMs > 0) "（此前失焦 ${lostMs}ms）" else ""}")
            focusLostAt = 0L
            focusRecoverTried = false
            detachFocusProxy()
        } else {
            focusLostAt = now
            focusRecoverTried = false
            AppLogCollector.w(TAG, "[焦点诊断 v1.4.433] 窗口【失去】焦点 ⇒ 扫码枪按键可能被系统吞掉，正在尝试自动抢回焦点")
            // The 800 ms delay lets a short-lived window settle before recovery hides the soft
            // keyboard and requests focus.
            handler.postDelayed({ tryRecoverWindowFocus() }, 800L)
        }
    }

    /** 用户交互时移除接力悬浮窗，并为主窗口请求焦点 */
    override fun onUserInteraction() {
        super.onUserInteraction()
        // Only acts while the relay overlay is attached: the overlay is removed and the decor view
        // asks for focus again; otherwise only the base call runs.
        if (focusProxyAdded) {
            AppLogCollector.i(TAG, "[焦点接力 v1.4.448] 检测到用户交互 ⇒ 移除接力窗并为主窗口请求焦点")
            detachFocusProxy()
            try { window.decorView.requestFocus() } catch (_: Exception) {}
        }
    }

    private fun tryRecoverWindowFocus() {
        try {
            if (isFinishing || isDestroyed) return
            // Skipped for a finishing or destroyed activity and for a repeat within the same focus
            // loss.
            if (focusRecoverTried) return   // 同一轮失焦只试一次
            // 本 APP 弹窗持有焦点时不抢焦点
            if (AppFocusGuard.hasOpenAppDialog()) {
                // While a dialog of this app is open, the attempt is marked as tried and skipped,
                // so the dialog keeps focus.
                focusRecoverTried = true
                AppLogCollector.i(TAG, "[弹窗焦点 v1.4.447] 本 APP 弹窗持有焦点，跳过 433 失焦自愈抢焦点")
                return
            }
            focusRecoverTried = true
            try {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
                // The soft keyboard is hidden before the focus request; a failure here is ignored
                // so the request still happens.
                imm?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            } catch (_: Exception) {}
            window.decorView.requestFocus()
            // 1.5s 后若仍未获焦，再补一次
            handler.postDelayed({
                // The second request runs 1.5 s later only if no focus gain has reset focusLostAt
                // to 0 in the meantime.
                if (focusLostAt > 0 && !isFinishing && !isDestroyed) {
                    try {
                        window.decorView.requestFocus()
                        AppLogCollector.i(TAG, "[焦点诊断 v1.4.433] 二次尝试抢焦点（仍未获得）")
                    } catch (_: Exception) {}
                }
            }, 1500L)
        } catch (e: Exception) {
            AppLogCollector.w(TAG, "[焦点诊断 v1.4.433] 抢焦点异常：${e.message}")
        }
    }

    // 焦点接力：主窗口长时间无焦点时，挂一个 1px 可聚焦悬浮窗接住按键并转发给 dispatchKeyEvent
    private var focusProxyView: View? = null
    private var focusProxyAdded = false

    private fun attachFocusProxy() {
        if (focusProxyAdded || isFinishing || isDestroyed) return
        try {
            // 无障碍按键服务已启用时不挂悬浮窗，避免按键被投递两次
            val enabledServices = Settings.Secure.getString(contentResolver, "enabled_accessibility_services") ?: ""
            if (enabledServices.contains(packageName) && enabledServices.contains("KeyPassthrough")) {
                AppLogCollector.i(TAG, "[焦点接力 v1.4.445] 无障碍按键服务已启用，悬浮窗不再挂载（防双投）")
                return
            }
            // A TYPE_APPLICATION_OVERLAY window needs the draw-overlays permission; without it
            // nothing is added.
            if (!Settings.canDrawOverlays(this)) {
                AppLogCollector.w(TAG, "[焦点接力 v1.4.444] 无悬浮窗权限，无法创建接力窗")
                return
            }
            // 1px 透明可聚焦窗口（不带 FLAG_NOT_FOCUSABLE，才能接住按键）
            val v = View(this)
            v.setBackgroundColor(Color.TRANSPARENT)
            v.isFocusable = true
            v.isFocusableInTouchMode = true
            // Keys reaching the overlay go through dispatchKeyEvent and its gates, and the result
            // tells the overlay whether the key was consumed.
            v.setOnKeyListener { _, _, ev -> dispatchKeyEvent(ev) }   // 转给本 Activity 的按键分发链
            // The 1×1 window leaves out FLAG_NOT_FOCUSABLE so it can take key focus;
            // FLAG_NOT_TOUCH_MODAL lets touches outside its single pixel reach the windows below.
            val lp = WindowManager.LayoutParams(
                1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT)
            lp.gravity = Gravity.START or Gravity.TOP
            lp.x = 0; lp.y = 0
            val mgr = getSystemService(WINDOW_SERVICE) as? WindowManager ?: return
            mgr.addView(v, lp)
            // Both fields are set only after addView succeeds; if it throws, focusProxyAdded stays
            // false and a later call can try again.
            focusProxyView = v; focusProxyAdded = true
            AppLogCollector.i(TAG, "[焦点接力 v1.4.444] 已创建 1px 可聚焦悬浮窗接管系统焦点（扫码枪按键经此转发；触摸屏幕即恢复）")
        } catch (e: Exception) {
            AppLogCollector.w(TAG, "[焦点接力 v1.4.444] 创建失败: ${e.message}")
        }
    }

    private fun detachFocusProxy() {
        if (!focusProxyAdded) return
        try {
            val v = focusProxyView
            if (v != null) {
                (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(v)
            }
            AppLogCollector.i(TAG, "[焦点接力 v1.4.444] 接力悬浮窗已移除（主窗口已获焦）")
        } catch (_: Exception) {}
        // Cleared even when removeView throws, so a stale flag cannot block the next attach.
        focusProxyView = null; focusProxyAdded = false
    }

    /**
     * Flag and attempt counter of the focus polling started in onResume.
     */
    private var focusBootstrapping = false
    private var focusBootstrapTries = 0

    /**
     * 获焦保障轮询：每 1.5s 检查一次窗口焦点，未获焦则收起软键盘并请求焦点，最多 30 次（约 45s）。
     */
    private fun startFocusBootstrap() {
        // A second onResume while polling is running does not start a parallel chain.
        if (focusBootstrapping) return
        focusBootstrapping = true
        focusBootstrapTries = 0
        AppLogCollector.i(TAG, "[焦点保障 v1.4.441] 启动获焦轮询开始（每 1.5s 检查一次，最长 45s）")
        // The first poll runs 600 ms after start and each later one 1.5 s after the previous one.
        handler.postDelayed({ pollFocusBootstrap() }, 600L)
    }

    private fun pollFocusBootstrap() {
        // A stop request or an ending activity clears the flag and ends the chain without
        // rescheduling.
        if (!focusBootstrapping || isFinishing || isDestroyed) { focusBootstrapping = false; return }
        if (window.decorView.hasWindowFocus()) {
            // 窗口已获焦 ⇒ 结束轮询
            AppLogCollector.i(TAG, "[焦点保障 v1.4.441] 窗口已获得焦点，轮询结束（共尝试 $focusBootstrapTries 次）")
            focusBootstrapping = false; detachFocusProxy(); return
        }
        // 首次未获焦时挂载接力悬浮窗
        focusBootstrapTries++
        if (focusBootstrapTries == 1) {
            attachFocusProxy()
        }
        // 超过 30 次仍未获焦 ⇒ 停止轮询
        if (focusBootstrapTries > 30) {
            AppLogCollector.w(TAG, "[焦点保障 v1.4.441] 45 秒仍未获得焦点（可能有系统窗口占用），停止轮询")
            focusBootstrapping = false; return
        }
        // Logs on tries 1, 5, 9 and so on, to keep the log short.
        if (focusBootstrapTries % 4 == 1) {
            AppLogCollector.w(TAG, "[焦点保障 v1.4.441] 第 $focusBootstrapTries 次尝试抢回焦点（扫码枪按键此刻可能被吞）")
        }
        try {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        } catch (_: Exception) {}
        // With an app dialog open, the keyboard is still hidden but focus is not requested; the
        // try still counts toward the 30-try limit.
        if (AppFocusGuard.hasOpenAppDialog()) {
            // 本 APP 弹窗打开时本轮不请求焦点，下拍再查
            handler.postDelayed({ pollFocusBootstrap() }, 1500L); return
        }
        window.decorView.requestFocus()
        handler.postDelayed({ pollFocusBootstrap() }, 1500L)
    }

    private fun stopFocusBootstrap() {
        // Called from onPause, so polling ends and the relay overlay is removed whenever the
        // activity leaves the foreground.
        if (focusBootstrapping) { focusBootstrapping = false; AppLogCollector.i(TAG, "[焦点保障 v1.4.441] 轮询停止（onPause/onDestroy）") }
        detachFocusProxy()
    }

    override fun onResume() {
        super.onResume()
        // 启动获焦保障轮询
        startFocusBootstrap()
        // 500ms 后若窗口仍未获焦（且无本 APP 弹窗），尝试抢回焦点
        handler.postDelayed({
            // Skipped while an app dialog is open; otherwise recovery runs if focus was lost or
            // never gained, and tryRecoverWindowFocus itself ignores repeats within one loss.
            if (AppFocusGuard.hasOpenAppDialog()) return@postDelayed
            if (focusLostAt > 0 || !window.decorView.hasWindowFocus()) {
                tryRecoverWindowFocus()
            }
        }, 500)
        // 恢复双屏初始化（如果之前失败过）
        if (pendingDualScreenSetup) {
            // Performs a setup that a display-added event deferred because it arrived before the
            // activity was ready.
            pendingDualScreenSetup = false
            handler.postDelayed({
                if (isActivityReady) {
                    initializeDualScreen()
                }
            }, 500)
        }

        // 显示客显屏（检查状态）
        showCustomerPresentationInternal()

        // 启动客显服务
        startCustomerDisplayService()
    }

    override fun onPause() {
        super.onPause()
        // The presentation is hidden, not dismissed, so onResume can show the same object again.
        stopFocusBootstrap()
        // 隐藏客显屏（不销毁，保留状态）
        hideCustomerPresentationInternal()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared first, so any remaining path that checks these flags no longer treats this
        // activity as ready or as having a customer screen.
        isActivityReady = false
        isDualScreenInitialized = false

        // 注销扫码按键桥
        ScanKeyBridge.sink = null

        // 取消周期检查更新
        updateCheckRunnable?.let { updateCheckHandler.removeCallbacks(it) }
        // The update poll uses its own handler and is removed here explicitly; the shared handler
        // is then cleared with a null token, which drops every pending callback on it, including
        // focus polls, delayed update checks and the log-upload loop.
        updateCheckRunnable = null

        // 清理显示器监听器
        displayListener?.let { displayManager?.unregisterDisplayListener(it) }

        // 清理Handler
        handler.removeCallbacksAndMessages(null)

        // 清理Presentation（客显窗口）
        try {
            // Dismissed rather than hidden because the owning activity is going away; failures are
            // only logged so the rest of the cleanup still runs.
            customerPresentation?.dismiss()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to dismiss customer presentation: ${e.message}")
        }

        // 清理CustomerDisplayActivity
        try {
            CustomerDisplayActivity.getInstance()?.finish()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to finish CustomerDisplayActivity: ${e.message}")
        }

        // 停止客显服务
        try {
            stopService(Intent(this, CustomerDisplayService::class.java))
        } catch (e: Exception) {
            Log.w(TAG, "Failed to stop service: ${e.message}")
        }

        // 清理支付语音服务
        PaymentVoiceService.shutdown()
    }

    /**
     * 退出系统 — 彻底终止所有进程和服务
     */
    internal fun exitSystem() {
        Log.i(TAG, "用户触发退出系统，开始彻底退出...")

        // 清理和结束进程放在后台线程，不阻塞主线程
        Thread {
            // Cleanup runs on a worker thread, waits 300 ms, then kills the process, while the
            // main thread finishes every activity in this task.
            try { CustomerDisplayActivity.getInstance()?.finish() }
            catch (e: Exception) { Log.w(TAG, "退出时关闭客显屏失败: ${e.message}") }

            try { stopService(Intent(this, CustomerDisplayService::class.java)) }
            catch (e: Exception) { Log.w(TAG, "退出时停止客显屏服务失败: ${e.message}") }

            try { Thread.sleep(300) } catch (_: InterruptedException) {}
            Log.i(TAG, "清理完成，强制结束进程")
            // 终止整个进程
            android.os.Process.killProcess(android.os.Process.myPid())
            Runtime.getRuntime().exit(0)
        }.start()
        // 主线程：关闭本任务栈所有Activity，失败则 finish()
        try { finishAffinity() } catch (e: Exception) { Log.w(TAG, "finishAffinity 失败: ${e.message}"); finish() }
    }

    /**
     * 检查浮窗权限：缺少时只在 APP 内提示，不拉起系统设置界面
     */
    private fun checkOverlayPermission() {
        // Only shows a toast; no settings screen is opened, so the window keeps input focus.
        if (!Settings.canDrawOverlays(this)) {
            AppLogCollector.w(TAG, "[焦点诊断 v1.4.433] 缺少悬浮窗权限（客显屏双屏需要），仅在 APP 内提示，不再拉起系统设置界面（避免抢走输入焦点导致扫码枪按键被吞）")
            Toast.makeText(this, "缺少悬浮窗权限：客显屏双屏显示需要开启（设置 → 应用 → 悬浮窗权限）", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * 设置全屏
     */
    internal fun setupFullScreen() {
        // Content draws behind the system bars, which are hidden; a swipe shows them transiently
        // before they hide again.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
    
    /**
     * 保持屏幕常亮
     */
    internal fun keepScreenOn() {
        // The flag stays set for the window's lifetime; this class never clears it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    
    /**
     * 初始化双屏
     */
    private fun initializeDualScreen() {
        if (isDualScreenInitialized) {
            Log.d(TAG, "双屏已经初始化，跳过")
            return
        }

        try {
            // Only SUCCESS marks initialisation done. Other results leave the flag false, so a
            // display-added event, onResume or showCustomerPresentationInternal can try again.
            val result = CustomerDisplayHelper.initializeDualScreen(this) { display ->
                secondaryDisplay = display
                Log.i(TAG, "副屏已设置为: ${display.name}")
            }

            when (result) {
                CustomerDisplayHelper.DualScreenResult.SUCCESS -> {
                    Log.i(TAG, "双屏初始化成功")
                    isDualScreenInitialized = true
                }
                CustomerDisplayHelper.DualScreenResult.NO_SECONDARY_DISPLAY -> {
                    Log.w(TAG, "未检测到副屏硬件 — 不启动客显屏")
                }
                CustomerDisplayHelper.DualScreenResult.PERMISSION_DENIED -> {
                    Log.w(TAG, "悬浮窗权限被拒绝 — 不启动客显屏")
                }
                else -> {
                    Log.w(TAG, "双屏初始化失败: $result — 不启动客显屏")
                }
            }

            // The foreground service is started for every result, including no secondary display
            // and denied permission.
            startCustomerDisplayService()

            // 仅在初始化成功且有副屏时才拉起 CustomerDisplayActivity
            if (result == CustomerDisplayHelper.DualScreenResult.SUCCESS) {
                // Launched on the display recorded by the callback; if the callback never set one,
                // nothing is launched.
                secondaryDisplay?.let { CustomerDisplayActivity.launchOnDisplay(this, it.displayId) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "初始化双屏时发生异常: ${e.message}", e)
        }
    }
    
    /**
     * 显示客显屏（内部方法，包含异常处理）
     */
    private fun showCustomerPresentationInternal() {
        try {
            if (!isActivityReady || isFinishing || isDestroyed) {
                Log.w(TAG, "Activity not ready, skip showing presentation")
                return
            }

            // With a display known, the presentation is created once and reused. Without one, and
            // not yet initialised, setup is attempted, which creates no presentation in this call.
            if (secondaryDisplay != null) {
                val isNew = customerPresentation == null
                if (isNew) {
                    try {
                        // The non-null check and this line run in one main-thread call, and the
                        // removal listener also runs on the main looper, so the display cannot be
                        // cleared in between.
                        customerPresentation = CustomerDisplayPresentation(this, secondaryDisplay!!)
                    } catch (e: Exception) {
                        Log.e(TAG, "创建CustomerDisplayPresentation失败: ${e.message}", e)
                        return
                    }
                }

                // 无论是否新建，都确保副屏已显示
                try {
                    if (customerPresentation?.isShowing == false) {
                        customerPresentation?.show()
                    }
                    // Welcome data is sent only for a newly created presentation, 500 ms after it
                    // is shown, so a reused one keeps its current content.
                    Log.i(TAG, "客显屏Presentation已显示 (新建=$isNew)")
                    // 延迟发送初始数据
                    if (isNew) handler.postDelayed({ sendInitialDisplayData() }, 500)
                } catch (e: Exception) {
                    Log.e(TAG, "显示客显屏失败: ${e.message}", e)
                }
            } else if (!isDualScreenInitialized) {
                // 尝试重新初始化
                Log.d(TAG, "尝试重新初始化双屏...")
                initializeDualScreen()
            }
        } catch (e: Exception) {
            Log.e(TAG, "显示客显屏时发生异常: ${e.message}", e)
        }
    }

    /**
     * 启动客显屏前台服务
     */
    private fun startCustomerDisplayService() {
        try {
            val serviceIntent = Intent(this, CustomerDisplayService::class.java)
            // On API 26 and above the service is started as a foreground service, which then has
            // to call startForeground itself; older versions use a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            Log.i(TAG, "客显屏前台服务已启动")
        } catch (e: Exception) {
            Log.e(TAG, "启动客显屏服务失败: ${e.message}", e)
        }
    }

    /**
     * 隐藏客显屏（内部方法，包含异常处理）
     */
    private fun hideCustomerPresentationInternal() {
        try {
            // Hide keeps the presentation object for reuse, and any exception is ignored.
            customerPresentation?.hide()
        } catch (e: Exception) {
            // 忽略隐藏时的异常
        }
    }

    /**
     * 发送初始显示数据
     */
    private fun sendInitialDisplayData() {
        // The welcome screen with three fixed advertising lines goes through the same broadcast as
        // every other update.
        sendCustomerDisplayBroadcast(
            CustomerDisplayData(
                productName = "欢迎光临",
                displayMode = CustomerDisplayMode.WELCOME,
                adList = listOf(
                    "🏪 示例小店 欢迎光临 🏪",
                    "🔥 今日特惠 限时抢购 🔥",
                    "💳 会员卡充值 充100送10元 💳"
                )
            )
        )
    }

    /**
     * 显示客显屏
     */
    private fun showCustomerPresentation() {
        showCustomerPresentationInternal()
    }

    /**
     * 隐藏客显屏
     */
    private fun hideCustomerPresentation() {
        hideCustomerPresentationInternal()
    }
    
    /**
     * 更新客显屏显示内容 - 只发送广播
     */
    fun updateCustomerDisplay(data: CustomerDisplayData) {
        // 发送广播到客显屏
        sendCustomerDisplayBroadcast(data)
    }

    /**
     * 发送客显屏更新广播
     */
    private fun sendCustomerDisplayBroadcast(data: CustomerDisplayData) {
        // Implicit broadcast with a fixed action; every update sends the full set of extras, so
        // the receiver rebuilds its view from each intent.
        val intent = Intent("com.selvolix.weighingscale.UPDATE_CUSTOMER_DISPLAY").apply {
            putExtra("product_name", data.productName)
            putExtra("price", data.price)
            putExtra("weight", data.weight)
            putExtra("total_amount", data.totalAmount)
            putExtra("discounted_amount", data.discountedAmount)
            putExtra("promotion_discount", data.promotionDiscount)
            putExtra("promotion_names", data.promotionNames)
            putExtra("is_settled", data.isSettled)
            putExtra("change_amount", data.changeAmount)
            putExtra("quantity", data.quantity)
            putExtra("show_weight", data.showWeight)  // 是否显示重量（区分称重/非称重）
            putExtra("unit", data.unit)
            // 店名取当前分店，未设置时用默认
            putExtra("store_name", viewModel.uiState.value.settings.branchName.ifEmpty { data.storeName })
            putExtra("member_name", data.memberName)
            // Enums travel as ordinals, so the receiver must decode them with the same constant
            // order.
            putExtra("display_mode", data.displayMode.ordinal)
            putExtra("payment_type", data.paymentType.ordinal)
            putExtra("payment_qr_code", data.paymentQrCode)
            putExtra("qr_expires_at", data.qrExpiresAt)
            putExtra("cart_item_count", data.cartItemCount)
            putExtra("cart_total_amount", data.totalAmount)
            // 购物车列表序列化为 JSON，失败时发送 "[]"
            val itemsJson = try { cdGson.toJson(data.cartItems) } catch (e: Exception) { "[]" }
            // 付款画面不带购物车时不发空列表：顾客屏保留结算时的明细
            if (data.cartItems.isNotEmpty() || data.displayMode != CustomerDisplayMode.PAYMENT) putExtra("cart_items_json", itemsJson)
            // 聚合收款码序列化为 JSON，失败时发送 "[]"
            val aggregateJson = try { cdGson.toJson(data.aggregateQrCodes) } catch (e: Exception) { "[]" }
            // Unlike the cart extra, which is left out for a PAYMENT update with an empty cart so
            // the receiver keeps its earlier list, the aggregate QR list is always sent. Either
            // JSON falls back to "[]" if Gson throws.
            putExtra("aggregate_qr_json", aggregateJson)
            // 广告列表与当前轮播序号
            putStringArrayListExtra("ad_list", ArrayList(data.adList))
            // Copied into an ArrayList because putStringArrayListExtra requires that type.
            putExtra("current_ad_index", data.currentAdIndex)
        }
        sendBroadcast(intent)
    }
    
    /**
     * 显示支付二维码到客显屏
     */
    fun showPaymentQRCode(paymentType: PaymentType, qrCodeData: String) {
        // The amount comes from the view model's current finalAmount, not from the caller.
        val task = viewModel.uiState.value
        val data = CustomerDisplayData(
            displayMode = CustomerDisplayMode.PAYMENT,
            totalAmount = task.finalAmount,
            paymentType = paymentType,
            paymentQrCode = qrCodeData
        )
        updateCustomerDisplay(data)
    }
    
    /**
     * 显示广告列表到客显屏
     */
    fun showAdvertisement(adList: List<String>) {
        val data = CustomerDisplayData(
            displayMode = CustomerDisplayMode.ADVERTISEMENT,
            adList = adList
        )
        updateCustomerDisplay(data)
    }

    /**
     * 显示称重界面到客显屏
     */
    fun showWeighingMode(productName: String, price: Double, weight: Double) {
        // The total is computed here without rounding, for example price 12.5 × weight 0.8 = 10.0.
        val data = CustomerDisplayData(
            displayMode = CustomerDisplayMode.WEIGHING,
            productName = productName,
            price = price,
            weight = weight,
            totalAmount = price * weight
        )
        updateCustomerDisplay(data)
    }

    /**
     * 显示结账界面到客显屏
     */
    fun showCheckoutMode(totalAmount: Double, memberName: String = "", memberBalance: Double = 0.0) {
        val data = CustomerDisplayData(
            displayMode = CustomerDisplayMode.CHECKOUT,
            totalAmount = totalAmount,
            memberName = memberName,
            memberBalance = memberBalance
        )
        updateCustomerDisplay(data)
    }

    /**
     * 显示支付完成界面到客显屏
     */
    fun showCompleteMode(totalAmount: Double, changeAmount: Double = 0.0, memberPoints: Int = 0) {
        // isSettled is always true for the completion screen.
        val data = CustomerDisplayData(
            displayMode = CustomerDisplayMode.COMPLETE,
            totalAmount = totalAmount,
            isSettled = true,
            changeAmount = changeAmount,
            memberPoints = memberPoints
        )
        updateCustomerDisplay(data)
    }

    /**
     * 重置客显屏
     */
    fun resetCustomerDisplay() {
        // A bare WELCOME update with no ad list, unlike sendInitialDisplayData.
        updateCustomerDisplay(CustomerDisplayData(displayMode = CustomerDisplayMode.WELCOME))
    }

    /**
     * 前台兜底定时：启动 1 分钟后首检，之后每 5 分钟检查一次日志是否到期上传
     */
    private var logUploadFallbackRunnable: Runnable? = null
    private fun startLogUploadFallbackLoop() {
        // Started only once per activity instance; it keeps rescheduling itself until onDestroy
        // clears the shared handler.
        if (logUploadFallbackRunnable != null) return
        logUploadFallbackRunnable = object : Runnable {
            override fun run() {
                // A new thread is started on each tick, so uploadIfDue never runs on the main
                // thread; its exceptions are swallowed.
                Thread {
                    try {
                        LogAutoUploader.uploadIfDue(applicationContext, "前台兜底")
                    } catch (e: Exception) {}
                }.start()
                handler.postDelayed(this, 300_000L)   // 每 5 分钟检查一次到期
            }
        }
        // First check 60,000 ms after start, then every 300,000 ms.
        handler.postDelayed(logUploadFallbackRunnable!!, 60_000L)  // 启动 1 分钟后首检
    }

    /**
     * 手动上传日志，结果以 Toast 提示
     */
    internal fun uploadLogsToServer() {
        AppLogCollector.i(TAG, "手动上传日志到服务器")
        // runOnUiThread lets the result callback be invoked from any thread; only the message is
        // shown and the first callback argument is ignored.
        LogAutoUploader.uploadNow(this) { _, msg -> runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() } }
    }
}
