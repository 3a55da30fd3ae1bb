/*
 * Drives MainActivity under Robolectric on a landscape cashier-sized screen. The tests tap through
 * login, settings, printing, payments, reports, members and the back-office pages, then check the
 * view model state and the OfflineRepository. Order-0 rules prepare each run before the order-1
 * compose rule launches the activity: they save cashier settings and point NetworkClient at an
 * unusable port or at a StandInServer. PrinterListener sockets count the bytes sent to the receipt
 * and label printers, and ScaleFrames feeds weight frames through a file named by a system
 * property. The wait helpers differ in how they pump the main looper, because view-model
 * coroutines resume there while Compose is idle.
 */
package com.selvolix.weighingscale

import androidx.compose.ui.semantics.SemanticsProperties
import android.speech.tts.TextToSpeech
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import com.selvolix.weighingscale.ui.main.updateWeight
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import android.view.KeyEvent
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberLevel
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderStatus
import com.selvolix.weighingscale.data.model.Payment
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.Promotion
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.data.model.SyncStatus
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.repository.OfflineRepository
import com.selvolix.weighingscale.server.StandInServer
import com.selvolix.weighingscale.server.obj
import com.selvolix.weighingscale.ui.main.addToCart
import com.selvolix.weighingscale.ui.main.confirmMockPayment
import com.selvolix.weighingscale.ui.main.dismissPaymentResult
import com.selvolix.weighingscale.ui.main.refundOrder
import com.selvolix.weighingscale.ui.main.startQrPayment
import com.selvolix.weighingscale.ui.main.startCombinedPay
import com.selvolix.weighingscale.ui.pages.buildPieces
import com.selvolix.weighingscale.ui.main.sha256Hex
import com.selvolix.weighingscale.ui.main.submitPayment
import com.selvolix.weighingscale.util.LoginCredentialCipher
import java.io.File
import androidx.compose.ui.test.onFirst
import kotlinx.coroutines.flow.update
import com.selvolix.weighingscale.service.ScaleCommunicationService
import com.selvolix.weighingscale.service.InventoryService
import com.selvolix.weighingscale.ui.main.handleBarcodeScan
import com.selvolix.weighingscale.ui.main.stockIn
import com.selvolix.weighingscale.ui.main.toggleProduct
import com.selvolix.weighingscale.ui.main.updateProduct
import org.junit.Assert.assertTrue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import com.selvolix.weighingscale.service.AppLogCollector
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.robolectric.shadows.ShadowLooper
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.ui.admin.WebViewActivity
import com.selvolix.weighingscale.ui.debug.DebugActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import com.selvolix.weighingscale.ui.settings.SyncSettingsActivity

/** 收银机横屏。 */
const val POS_SCREEN = "w1280dp-h800dp-land"

/** 打印机替身：127.0.0.1 上的 TCP 监听，数着收到的字节。 */
class PrinterListener : Closeable {
    /**
     * Port 0 lets the system choose a free port, which is read back through port. The socket binds
     * to the loopback interface only and queues up to 50 pending connections.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * Holds the total bytes across all connections. It is atomic because each connection is read
     * on its own thread.
     */
    private val count = AtomicInteger()
    val port: Int get() = server.localPort
    val received: Int get() = count.get()

    init {
        // The accept loop runs on a daemon thread. After close(), accept throws, runCatching turns
        // that into null, and the loop breaks. Daemon threads never keep the test JVM alive.
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    // Reads in 4096-byte chunks and adds each chunk's length to count. A read of
                    // -1 at end of stream breaks the loop, and use closes the stream. Any
                    // IOException is swallowed, so received only ever grows. Example: a job of
                    // 5000 bytes ends with received at 5000, however the socket splits the chunks.
                    runCatching { socket.getInputStream().use { s -> val buf = ByteArray(4096); while (true) count.addAndGet(s.read(buf).takeIf { it >= 0 } ?: break) } }
                }
            }
        }
    }

    /**
     * Closes only the server socket, which ends the accept loop. Connection threads keep reading
     * until their peer closes.
     */
    override fun close() = server.close()
}

/** 服务器不可达（端口 1）；上次在线登录留下工号 1001 与密码 123456 的摘要，remember 时另存加密密码；小票、价签打印机各指向本机一个替身。 */
class LastLogin(private val remember: Boolean) : ExternalResource() {
    /**
     * Both listeners open when the rule is built, so their ports exist before before() writes them
     * into the settings.
     */
    val receiptPrinter = PrinterListener()
    val labelPrinter = PrinterListener()

    /**
     * Runs before the activity starts, because each test class gives this rule order 0 and the
     * compose rule order 1. MainActivity reads these saved settings at startup.
     */
    override fun before() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Every server call then fails to connect, so login falls back to the offline check
        // against the saved digest.
        NetworkClient.getInstance(ctx).baseUrl = "http://127.0.0.1:1"
        // The password is stored as sha256Hex of its plain text. With remember = true an encrypted
        // copy is also saved, which is how RememberedLoginTest starts already past login.
        val settings = CashierSettings(
            cashierId = "1001", cashierName = "张三", cashierPasswordHash = sha256Hex("123456"),
            rememberLogin = remember, rememberedPassword = if (remember) LoginCredentialCipher.encrypt(ctx, "123456") else "",
            receiptPrinterIp = "127.0.0.1", receiptPrinterPort = receiptPrinter.port,
            labelPrinterIp = "127.0.0.1", labelPrinterPort = labelPrinter.port,
        )
        // runBlocking makes sure the settings are on disk before the compose rule launches the
        // activity.
        runBlocking { OfflineRepository.getInstance(ctx).saveSettings(settings) }
    }

    /**
     * Closing the listeners ends their accept threads. The saved settings stay in place.
     */
    override fun after() {
        receiptPrinter.close()
        labelPrinter.close()
    }
}

internal fun lastLogin(remember: Boolean) = LastLogin(remember)

/** 登录页以工号 1001 和给定密码登录；先等启动时读完本地设置、建好设备（报出设备状态），离线登录按这份设置校验。 */
internal fun AndroidComposeTestRule<*, *>.login(password: String) {
    // waitIdleUntil lets Compose and the main looper go idle each round, so a status message set
    // by background startup work becomes visible.
    waitIdleUntil { (activity as MainActivity).viewModel.uiState.value.statusMessage.isNotEmpty() }
    // Replacement rather than input, so an account number already shown in the field, as after a
    // lock, is overwritten.
    onNodeWithText("工号 / 手机号").performTextReplacement("1001")
    onNodeWithText("密码").performTextInput(password)
    onNodeWithText("登 录").performClick()
}

/** 界面空闲时主线程消息不会自己跑：等待时把主 Looper 的时钟推进 100 ms，延时投递的 VM 协程（轮询、下单）才能继续 */
internal fun AndroidComposeTestRule<*, *>.settle(done: () -> Boolean) =
    waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

/** 等待时也跑主线程消息（切回 Dispatchers.Main 的协程续体在那里） */
internal fun AndroidComposeTestRule<*, *>.waitLooperUntil(condition: () -> Boolean) =
    waitUntil(30_000) { ShadowLooper.idleMainLooper(); condition() }

/**
 * Looks for at least one node whose whole text equals the argument. It does not pump the looper
 * and fails after 30 s.
 */
internal fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** 等后台回调的结果：每轮先等主线程与 Compose 空闲，让投回主线程的回调和重组跑完 */
internal fun AndroidComposeTestRule<*, *>.waitIdleUntil(condition: () -> Boolean) =
    waitUntil(30_000) { waitForIdle(); condition() }

/** 等到屏上弹出这条提示 */
internal fun AndroidComposeTestRule<*, *>.waitForToast(text: String) = waitIdleUntil { ShadowToast.showedToast(text) }
/**
 * 秤：stub.serial.input 指向一个文件，send 往里追加一帧，替身串口读到即为秤发来的数据。
 * 主机有 /dev/ttyS* 之类的名字时走原生串口（替身 ShadowNativeSerialPort），没有时才接上一台 USB 串口替身。
 */
class ScaleFrames : ExternalResource() {
    /**
     * Each rule instance gets a new temp file, so frames sent in one test never reach another.
     */
    private val file = File.createTempFile("scale", ".txt")
    override fun before() {
        // The property is set before the activity starts, because the test classes give this rule
        // order 0.
        System.setProperty("stub.serial.input", file.path)
        attachUsbSerial()
    }
    /**
     * Clearing the property and deleting the file stops later test classes from reading this
     * test's frames.
     */
    override fun after() { System.clearProperty("stub.serial.input"); file.delete() }
    /**
     * Appends one frame followed by CR LF. In the tests an ST frame shows as a plain 1.234 kg
     * reading and a US frame shows with a trailing ~.
     */
    fun send(frame: String) = file.appendText(frame + "\r\n")

    /**
     * Kept in the companion so attachUsbSerial can be called without creating the rule.
     */
    companion object {
        /** 只在主机没有秤的原生串口名时接上（只看名字在不在）：接上的任何 USB 设备都会被价签打印当成标签机 */
        fun attachUsbSerial() {
            // Only checks whether a file with one of the NATIVE_PORTS names exists under /dev. If
            // one does, the method returns and adds no USB device.
            if (ScaleCommunicationService.NATIVE_PORTS.any { File("/dev", it).exists() }) return
            // The UsbManager comes from the application context, the same system service the app
            // under test reads.
            val usb = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(UsbManager::class.java)
            // The path, ids and serial are fixed values passed straight to Robolectric's builder,
            // with an empty configuration array.
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 0, 0, 0, null, null, "1", arrayOf<UsbConfiguration>(),
                null, false, false, false, false, false).build(IUsbSerialReader.Default())
            // Registers the device as attached with its permission granted, so the app can open it
            // without a permission prompt.
            shadowOf(usb).addOrUpdateUsbDevice(device, true)
        }
    }
}

/** 收银页左栏"设置"打开设置面板，点其中一行。 */
internal fun AndroidComposeTestRule<*, *>.openSettingsRow(row: String) {
    // The cashier page prompt is the sign that login finished. The settings button is tapped only
    // after it appears.
    waitForText("请选择商品")
    onNodeWithContentDescription("设置").performClick()
    // 面板先上滑展开，末尾几行才在屏内
    onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("分店名称"))).performTouchInput { swipeUp() }.performScrollToNode(hasText(row))
    // The row label must match exactly. performScrollToNode has already brought it on screen.
    onNodeWithText(row).performClick()
}

/** 刚启动的内置网页（WebViewActivity）：WebView 载入的地址与该地址在 assets 里的页面 */
internal fun AndroidComposeTestRule<*, *>.startedWebPage(): Pair<String, String> {
    // nextStartedActivity removes the most recent launch from the shadow's queue, so each call
    // consumes one started activity.
    val intent = shadowOf(activity.application).nextStartedActivity
    assertEquals(WebViewActivity::class.java.name, intent.component?.className)
    // The compose rule never starts WebViewActivity, so it is built and set up here with the
    // captured intent.
    val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    // Running queued main-thread work lets the WebView finish setup before its shadow is read.
    shadowOf(Looper.getMainLooper()).idle()
    // A depth-first search of the view tree that returns the first WebView found, or null when a
    // branch holds none.
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    val url = shadowOf(find(page.window.decorView)).lastLoadedUrl
    return url to page.assets.open(url.removePrefix("file:///android_asset/").substringBefore('#')).reader().readText()
}

/** 启动、登录（离线回退）、设置面板（退出登录、开关保存、退出系统确认、使用帮助、模板删除）、退出手势、收银台入口：从 MainActivity 走用户路径。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = POS_SCREEN)
class MainActivityTest {
    @get:Rule(order = 0) val snapshotWrites = ApplySnapshotWrites()
    @get:Rule(order = 0) val setup = lastLogin(remember = false)
    /**
     * Order 1 puts the compose rule inside both order-0 rules. MainActivity is created after the
     * settings are saved and the printer listeners are open.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsLoginAndOfflineLoginOpensCashierPage() {
        // Checked before login, to show that the activity opened on the login screen.
        compose.onNodeWithText("示例商超收银台").assertExists()
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.onNodeWithText("收银员：张三", substring = true).assertExists()
    }

    @Test
    fun wrongPasswordWhileOfflineStaysOnLogin() {
        // The digest of this password differs from the saved one. With the server unreachable, the
        // offline check fails and the login screen stays.
        compose.login("999999")
        compose.waitForText("无法连接服务器，且离线登录校验失败")
        compose.onNodeWithText("登 录").assertExists()
    }

    @Test
    fun logoutFromSettingsReturnsToLogin() {
        compose.login("123456")
        compose.openSettingsRow("退出登录")
        // Logging out asks for confirmation first. The login button returns only after it is
        // confirmed.
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("登 录")
    }

    @Test
    fun settingsToggleIsSavedAndExitSystemAsksConfirmation() {
        compose.login("123456")
        compose.openSettingsRow("退出系统")
        compose.onNodeWithText("确定要退出收银系统吗？").assertExists()
        compose.onNodeWithText("取消").performClick()
        // Scrolls the settings list to the rounding row. The test then taps the first toggleable
        // node on screen.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("分店名称"))).performScrollToNode(hasText("自动抹零"))
        compose.onAllNodes(isToggleable())[0].performClick()
        val repo = OfflineRepository.getInstance(compose.activity)
        // Polls the saved settings rather than the UI, so the tap has to reach the repository. The
        // expected false means the switch moved from on to off.
        compose.waitUntil(30_000) { !runBlocking { repo.getSettings() }.roundingEnabled }
    }

    @Test
    fun settingsOpensTheLogView() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("分店名称"))).performScrollToNode(hasText("查看运行日志"))
        compose.onNodeWithText("查看运行日志").performClick()
        // Uses a substring match, because the log view's title only contains the words 运行日志.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("运行日志", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deviceManagementTestPrintReachesThePrinter() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("分店名称"))).performScrollToNode(hasText("服务器设置"))
        // Two nodes carry this text, and the test taps the second one.
        compose.onAllNodesWithText("设备管理")[1].performClick()
        compose.onNodeWithText("测试打印").performClick()
        compose.waitForToast("测试打印成功")
        // The toast alone does not prove delivery. The receipt listener's byte count shows that
        // data reached the socket.
        compose.waitUntil(30_000) { setup.receiptPrinter.received > 0 }
    }

    @Test
    fun receiptTemplatePreviewReachesThePrinter() {
        // Saved before login so the template is in local storage. reloadFromLocal after login
        // copies it into the ui state.
        runBlocking { OfflineRepository.getInstance(compose.activity).saveReceiptTemplates(listOf(ReceiptTemplate(name = "门店小票"))) }
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.runOnUiThread { compose.activity.viewModel.reloadFromLocal() }
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("分店名称"))).performScrollToNode(hasText("设备信息"))
        compose.onAllNodesWithText("打印设置")[1].performClick()
        compose.waitForText("打印预览")
        compose.onNodeWithText("打印预览").performClick()
        compose.waitForToast("模板预览已打印")
        compose.waitUntil(30_000) { setup.receiptPrinter.received > 0 }
    }

    @Test
    fun deviceInfoButtonOpensTheDeviceList() {
        compose.login("123456")
        compose.openSettingsRow("设备信息")
        compose.waitForText("测试打印")
    }

    @Test
    fun orderIsReprintedFromTheOrdersPage() {
        // The order is saved before login with a PAID status, so it can be listed and reprinted.
        runBlocking { OfflineRepository.getInstance(compose.activity).saveOrder(Order(orderNo = "NO909", status = OrderStatus.PAID, finalAmount = 8.0)) }
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.runOnUiThread { compose.activity.viewModel.reloadFromLocal() }
        // waitLooperUntil pumps the main looper, where the reload coroutine publishes the orders.
        compose.waitLooperUntil { compose.activity.viewModel.uiState.value.orders.any { it.orderNo == "NO909" } }
        compose.onNodeWithContentDescription("订单管理").performClick()
        compose.waitForText("NO909")
        // useUnmergedTree finds the order number even when its row merges its children's
        // semantics. performScrollTo brings it on screen before the click.
        compose.onNodeWithText("NO909", useUnmergedTree = true).performScrollTo().performClick()
        compose.onNodeWithText("打印小票").performClick()
        compose.waitForToast("打印成功")
        compose.waitUntil(30_000) { setup.receiptPrinter.received > 0 }
    }

    @Test
    fun labelPrintedFromProductsPageReachesTheLabelPrinter() {
        // A single local product, so the first print-label button belongs to it.
        runBlocking { OfflineRepository.getInstance(compose.activity).saveProducts(listOf(Product(name = "苹果", barcode = "690001", price = 5.0))) }
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.runOnUiThread { compose.activity.viewModel.reloadFromLocal() }
        compose.onNodeWithContentDescription("商品管理").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("打印价签").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("打印价签")[0].performClick()
        compose.waitForToast("✅ 价签打印成功")
        // A label job counts on the label listener, not the receipt one, which shows the two
        // printer settings stay separate.
        compose.waitUntil(30_000) { setup.labelPrinter.received > 0 }
    }

    @Test
    fun cashierPageOpensDebugConsoleAdminAndMarketingPages() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.onNodeWithText("调试").performClick()
        // DebugActivity is checked only by its intent's class name. The two web entries are
        // checked through startedWebPage.
        assertEquals(DebugActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component?.className)
        compose.onNodeWithText("管理后台").performClick()
        val (adminUrl, adminPage) = compose.startedWebPage()
        compose.onNodeWithText("营销中心").performClick()
        val (marketingUrl, marketingPage) = compose.startedWebPage()
        // Both pages come from the same web/index.html and differ only in the hash route, which
        // decides the section the test looks for.
        assertTrue(adminUrl.endsWith("web/index.html#/admin") && adminPage.contains("<section id=\"admin\"><h1>管理后台"))
        assertTrue(marketingUrl.endsWith("web/index.html#/marketing") && marketingPage.contains("<section id=\"marketing\"><h1>营销中心"))
    }

    @Test
    fun helpRowShowsTheBundledHelpPage() {
        compose.login("123456")
        compose.openSettingsRow("使用帮助")
        val (url, page) = compose.startedWebPage()
        // Help opens a local asset page with no hash route, so the whole URL is compared.
        assertEquals("file:///android_asset/help/index.html", url)
        assertTrue(page.contains("<title>使用帮助</title>") && page.contains("商品管理"))
    }

    @Test
    fun deleteLabelTemplateFromTemplateManagement() {
        val repo = OfflineRepository.getInstance(compose.activity)
        // Two templates, so one is left after the delete. The test expects the first delete button
        // to remove old, leaving keep.
        runBlocking { repo.saveLabelTemplates(listOf(LabelTemplate(id = "old", name = "旧价签"), LabelTemplate(id = "keep", name = "常用价签"))) }
        compose.login("123456")
        compose.runOnUiThread { compose.activity.viewModel.reloadFromLocal() }
        // Waits until both templates are in the ui state before opening the dialog, or the list
        // could still be empty.
        compose.waitLooperUntil { compose.activity.viewModel.uiState.value.labelTemplates.size == 2 }
        compose.waitForText("请选择商品")
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("分店名称"))).performScrollToNode(hasText("设备信息"))
        compose.onAllNodesWithText("打印设置")[1].performClick()
        compose.waitForText("模板管理")
        // The dialog opens on the receipt tab, so the label tab must be selected before its delete
        // buttons show.
        compose.onNodeWithText("标签模板").performClick()
        compose.onAllNodesWithText("删除")[0].performClick()
        // Compares the ids in the repository, so the deletion must be saved to disk and not only
        // removed from the screen.
        compose.waitLooperUntil { runBlocking { repo.getLabelTemplates() }.map { it.id } == listOf("keep") }
        compose.onAllNodesWithText("旧价签").assertCountEquals(0)
    }

    @Test
    fun exitSwipeAsksForConfirmation() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        // A right swipe on the root is the exit gesture. Cancelling must remove the dialog
        // completely.
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNodeWithText("确定要退出收银系统吗？").assertExists()
        compose.onNodeWithText("取消").performClick()
        compose.onAllNodesWithText("确定要退出收银系统吗？").assertCountEquals(0)
    }

    /** Robolectric 的 TextToSpeech 不回调 onInit：补上引擎就绪（中文可用），返回记下朗读内容的影子 */
    private fun ttsReady(): ShadowTextToSpeech {
        // The language is registered before onInit fires, so the app's availability check
        // succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA)
        // Takes the most recently created TextToSpeech, which is expected to be the one the app
        // made after login.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // onInit is called on the UI thread, as a real engine callback would be.
        compose.runOnUiThread { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        return tts
    }

    @Test
    fun payButtonOpensPaymentAndCashCompletesTheOrder() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        val tts = ttsReady()
        val vm = compose.activity.viewModel
        // Two waters at 10.00 make the 20.00 shown on the pay button.
        compose.runOnUiThread { vm.addToCart(Product(name = "矿泉水", price = 10.0), quantity = 2) }
        compose.onNodeWithText("结算 ¥20.00").performClick()
        compose.onNodeWithText("选择支付方式").assertExists()
        // 现金输入弹窗带输入框，Robolectric 下不会空闲：实收经收款弹窗的回调交给 VM
        compose.runOnUiThread { vm.submitPayment(PaymentMethod.CASH, 50.0, 30.0, null) }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("找零 ¥30.00", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("请选择商品").assertExists()
        // The saved order keeps the tendered 50 as paidAmount, not the 20 due.
        compose.waitUntil(30_000) { runBlocking { vm.offlineRepository.getOrders() }.any { it.paidAmount == 50.0 } }
        // 小票经网络打印机打出，结果提示给收银员；实收金额播报
        compose.waitForToast("打印成功")
        compose.waitUntil(30_000) { setup.receiptPrinter.received > 0 }
        // The spoken text states the tendered amount, 50, not the 20 total.
        compose.waitIdleUntil { "现金五十元" in tts.spokenTextList }
        // 钱箱经小票打印机的 USB 通道打开：替身环境没有 USB 设备，重试一次后提示失败
        val why = "钱箱打开失败 - 请检查钱箱是否连接电源"
        // The failure reason appears twice inside the brackets, once for each attempt.
        compose.waitForToast("钱箱打开失败 [钱箱打开失败：小票打印机写入失败（$why / $why）]")
    }

    @Test
    fun withoutReceiptPrinterTheSaleShowsPrinterNotInitialized() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        val vm = compose.activity.viewModel
        compose.runOnUiThread {
            // All three calls run in one UI-thread block, so both devices are switched off before
            // the sale and payment.
            vm.updateSettings(vm.uiState.value.settings.copy(receiptPrinterEnabled = false, cashDrawerEnabled = false))
            vm.addToCart(Product(name = "矿泉水", price = 10.0))
            vm.submitPayment(PaymentMethod.CASH, 10.0, 0.0, null)
        }
        // With the receipt printer disabled, the sale still completes and reports that printing
        // could not start.
        compose.waitForToast("打印失败: 打印机未初始化")
    }

    @Test
    fun mixedPaymentIsSpoken() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        val tts = ttsReady()
        val server = StandInServer()
        // start(0) picks a free port and returns it, and the base URL is built from that number.
        NetworkClient.getInstance(compose.activity).baseUrl = "http://127.0.0.1:${server.start(0)}"
        val vm = compose.activity.viewModel
        compose.runOnUiThread {
            vm.addToCart(Product(name = "矿泉水", price = 10.0), quantity = 2)
            // Cash 5 plus WeChat 15 covers the 20 total of two waters.
            vm.startCombinedPay(listOf(Payment(PaymentMethod.CASH, 5.0), Payment(PaymentMethod.WECHAT, 15.0)))
        }
        compose.waitForText("确认已支付（模拟）")
        compose.onNodeWithText("确认已支付（模拟）").performClick()
        // The announcement lists each method with its amount, in the order the payments were
        // given.
        compose.waitIdleUntil { "现金五元，微信支付十五元" in tts.spokenTextList }
        server.stop()
    }

    @Test
    fun voucherTileOpensVoucherSelection() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.runOnUiThread { compose.activity.viewModel.addToCart(Product(name = "矿泉水", price = 10.0)) }
        compose.onNodeWithText("结算 ¥10.00").performClick()
        // The voucher tile sits in the payment dialog, so checkout must open first.
        compose.onNodeWithText("代金券").performClick()
        compose.waitForText("选择代金券")
    }

    /** 登录后接上替身服务器，购物车放一瓶水，结算里打开"微信支付宝"；返回服务器，测试结束时停掉。 */
    private fun openOnlineWalletPayment(): StandInServer {
        // Login happens before the server is attached, so it still takes the offline path.
        compose.login("123456")
        compose.waitForText("请选择商品")
        val server = StandInServer()
        // From here on, payment calls go to the StandInServer's port.
        NetworkClient.getInstance(compose.activity).baseUrl = "http://127.0.0.1:${server.start(0)}"
        compose.runOnUiThread { compose.activity.viewModel.addToCart(Product(name = "矿泉水", price = 10.0)) }
        compose.onNodeWithText("结算 ¥10.00").performClick()
        // The method name must match the payment dialog tile exactly.
        compose.onNodeWithText("微信支付宝").performClick()
        return server
    }

    @Test
    fun qrPaymentConfirmedInMockModeShowsTheResult() {
        val server = openOnlineWalletPayment()
        // Picks the Alipay collection-code option, which the test then confirms with the simulated
        // button.
        compose.onNodeWithText("支付宝出示收款码").performClick()
        compose.waitForText("确认已支付（模拟）")
        compose.onNodeWithText("确认已支付（模拟）").performClick()
        // The result shows the single 10.00 water as collected.
        compose.waitForText("收款成功 ¥10.00")
        server.stop()
    }

    @Test
    fun scanPayDialogTakesThePaymentCodeFromScannerKeys() {
        val server = openOnlineWalletPayment()
        // Keys go to the node holding the prompt text. Each digit maps to KEYCODE_0 plus its
        // value, for example 7 becomes KEYCODE_7, then ENTER ends the code. Only key-down events
        // are sent.
        compose.onNodeWithText("微信扫付款码").performClick()
        // 扫码枪按键：逐字按下付款码，回车结束
        val dialog = compose.onNodeWithText("请扫描顾客付款码")
        "134567890123456789".map { KeyEvent.KEYCODE_0 + (it - '0') }.plus(KeyEvent.KEYCODE_ENTER)
            .forEach { dialog.performKeyPress(androidx.compose.ui.input.key.KeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))) }
        // The payment code alone finishes the sale, with no further tap.
        compose.waitForText("收款成功 ¥10.00")
        server.stop()
    }

    @Test
    fun douyinVoucherTypedAndScannedInItsDialog() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        val server = StandInServer()
        NetworkClient.getInstance(compose.activity).baseUrl = "http://127.0.0.1:${server.start(0)}"
        // Coupon checks open from the redemption entry on the cashier page, with no login to the
        // server needed beyond the base URL.
        compose.onNodeWithContentDescription("核销兑奖").performClick()
        compose.onNodeWithText("抖音验券").performClick()
        compose.onNodeWithText("验证码").performTextInput("100000000001")
        compose.onNodeWithText("验证").performClick()
        // The package name and price come from the StandInServer's reply to the typed code.
        compose.waitForText("鲜果拼盘双人套餐 ¥39.90")
        compose.onNodeWithText("完成").performClick()
        // 扫码枪读到的券码经主链交给弹窗，自动验券
        compose.activity.viewModel.onPassthroughBarcode("100000000009", "test")
        // The second code comes from the test thread through onPassthroughBarcode, not from
        // typing. The server reports it as unknown.
        compose.waitForText("券码不存在")
        // The scanned code stays in the field next to the error, so the cashier can see what was
        // checked.
        compose.onNodeWithText("100000000009").assertExists()
        server.stop()
    }

    @Test
    fun reportAfterCashQrAndRefundedOrders() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        val server = StandInServer()
        NetworkClient.getInstance(compose.activity).baseUrl = "http://127.0.0.1:${server.start(0)}"
        val vm = compose.activity.viewModel
        // Adds each product, runs the payment, waits for orderComplete while advancing the looper,
        // then dismisses the result. The calls are made from the test thread.
        fun sell(vararg products: Product, pay: () -> Unit) {
            products.forEach { vm.addToCart(it) }
            pay()
            compose.settle { vm.uiState.value.orderComplete }
            vm.dismissPaymentResult()
        }
        // 本机订单库在同一进程的测试之间共用：报表只算本测试的订单
        java.io.File(vm.offlineRepository.dataDir, "orders.json").delete()
        // The fruit category is discounted. The expected totals show apple 10 plus banana 10
        // becoming 16.
        runBlocking { vm.offlineRepository.savePromotions(listOf(Promotion(name = "水果八折", value = 8.0, categories = listOf("水果")))) }
        vm.reloadFromLocal()
        // Sales start only after the promotion is in the state, or the first order would be priced
        // in full.
        compose.settle { vm.uiState.value.promotions.singleOrNull()?.name == "水果八折" }
        // 现金：苹果、香蕉同一单，应收 16（促销减 4），给 50 找 30，余 4 转存新会员
        sell(Product(name = "苹果", price = 10.0, category = "水果"), Product(name = "香蕉", price = 10.0, category = "水果")) { vm.submitPayment(PaymentMethod.CASH, 50.0, 30.0, "13800000000") }
        // For the QR sale the test waits for qrPayState.mock before confirming the payment.
        sell(Product(name = "矿泉水", price = 10.0)) {
            vm.startQrPayment(PaymentMethod.WECHAT)
            compose.settle { vm.uiState.value.qrPayState.mock }
            vm.confirmMockPayment()
        }
        // Bread is paid exactly at 5 with no change, and is the last sale.
        sell(Product(name = "面包", price = 5.0)) { vm.submitPayment(PaymentMethod.CASH, 5.0, 0.0, null) }
        // lastOrder is the bread sale at this point. refundOrder suspends, so it runs under
        // runBlocking.
        runBlocking { vm.refundOrder(vm.uiState.value.lastOrder!!) }
        server.stop()

        compose.onNodeWithContentDescription("报表管理").performClick()
        // 同一卡片里标签后面那一格的文字
        fun valueOf(label: String): String {
            // Reads the texts of the label's sibling nodes and returns the one after the label.
            // Example: texts 实收金额, ¥26.00 give ¥26.00.
            val texts = compose.onNodeWithText(label).fetchSemanticsNode().parent!!.children.flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
            return texts[texts.indexOf(label) + 1]
        }
        // Collected 26 is 16 cash plus 10 QR, without the refunded 5. Cash shows the 16 due, not
        // the 50 tendered.
        assertEquals(listOf("¥26.00", "¥10.00", "¥16.00"), listOf("实收金额", "聚合支付", "现金支付").map(::valueOf))
        compose.onNodeWithText("优惠效果").performClick()
        // A 4 discount on the fruit order, one member order from the phone given at the cash sale,
        // and a promotion in one of two counted orders.
        assertEquals(listOf("-¥4.00", "1 笔", "1 / 2 笔"), listOf("优惠让利合计", "会员订单", "享优惠订单").map(::valueOf))
        // 按活动维度：订单行带着促销名与优惠，笔数按订单计
        assertEquals("-¥4.00", valueOf("1 笔 · 带动实收 ¥16.00"))
        // The promotion is listed by name in the campaign view, with its order's collected total.
        compose.onNodeWithText("水果八折").assertExists()
        compose.onNodeWithText("实收金额 ¥26.00", substring = true).assertExists()
        compose.onNodeWithText("班次交接").performClick()
        // 50 was handed over and 30 returned as change, so 50 − 30 = 20 is expected in the drawer.
        assertEquals(listOf("¥50.00", "¥20.00"), listOf("现金收款（顾客给付）", "应有现金（钱箱）").map(::valueOf))
        // 交班后切走再切回：新班次从交班时刻算起，上一班的现金不再计入
        compose.onNodeWithText("交班并签字确认").performClick()
        compose.onNodeWithText("销售统计").performClick()
        compose.onNodeWithText("班次交接").performClick()
        // After the handover, the new shift counts cash from zero.
        assertEquals("¥0.00", valueOf("现金收款（顾客给付）"))
    }

    // 收银台弹窗：整单改价（数字键盘）、会员查找挂单享折扣、手机号登记会员
    private fun loginWithTeaInCart() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        // Tea at 100.00 with id p2 makes discounts easy to check against round numbers.
        compose.runOnUiThread { compose.activity.viewModel.addToCart(Product(id = "p2", name = "绿茶", price = 100.0)) }
    }

    @Test
    fun wholeOrderPriceChangeWithReasonIsRoundedSavedAndUploaded() {
        loginWithTeaInCart()
        val server = StandInServer()
        // The server is attached after login and before the price change, so the later upload can
        // succeed.
        NetworkClient.getInstance(compose.activity).baseUrl = "http://127.0.0.1:${server.start(0)}"
        compose.onNodeWithText("整单改价").performClick()
        compose.onNodeWithText("请输入新价格").performClick()
        "80.5".forEach { compose.onNodeWithText("$it").performClick() }
        // The keypad taps before this line entered 80.5 one key at a time. The reason field takes
        // typed text.
        compose.onNodeWithText("改价原因").performTextInput("老顾客")
        compose.onNodeWithText("确认改价").performClick()
        // No confirm button remaining means the price dialog has closed.
        compose.onAllNodesWithText("确认改价").assertCountEquals(0)
        // 抹角从改价后的 80.50 抹到 80.00，而不是按购物车重算回 100
        compose.onNodeWithText("结算 ¥80.50").performClick()
        compose.onNodeWithText("抹角").performClick()
        compose.onNodeWithText("应收 ¥80.00").assertExists()
        val vm = compose.activity.viewModel
        // Pays the rounded 80 exactly, with no change.
        compose.runOnUiThread { vm.submitPayment(PaymentMethod.CASH, 80.0, 0.0, null) }
        // 收款后的上报在主线程上接续：等待时让主线程空闲
        compose.waitUntil(30_000) {
            compose.waitForIdle()
            // Checks the reason, the 0.50 rounding from 80.50 to 80.00, and SYNCED together, so
            // the order was saved and the upload finished.
            runBlocking { vm.offlineRepository.getOrders() }.any { it.priceChangeReason == "老顾客" && it.roundingAmount == 0.5 && it.syncStatus == SyncStatus.SYNCED }
        }
        server.stop()
    }

    // 改行弹窗：数字键连续输入；清空数量后确定不把整行变成 0 元
    private fun editWaterLine() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        // Two waters at 10.00 form one line, which is then opened for editing.
        compose.runOnUiThread { compose.activity.viewModel.addToCart(Product(name = "矿泉水", price = 10.0), quantity = 2) }
        compose.onNodeWithText("矿泉水").performClick()
    }

    @Test
    fun lineEditorTakesAPriceOfSeveralKeys() {
        editWaterLine()
        // Tapping the price 10.00 puts the line editor into price entry.
        compose.onNodeWithText("10.00").performClick()
        // 首键 "." 替换旧值（旧值里的 "." 不算第二个小数点）
        ".5".forEach { compose.onNodeWithText("$it").performClick() }
        compose.onNodeWithText("确定").performClick()
        val line = compose.activity.viewModel.uiState.value.cartItems.single()
        assertEquals(0.5, line.price, 0.001)
        // The new price 0.5 times the kept quantity 2 gives a line amount of 1.0.
        assertEquals(1.0, line.finalAmount, 0.001)
    }

    @Test
    fun clearedQuantityConfirmedKeepsTheLinePrice() {
        editWaterLine()
        compose.onNodeWithText("清空").performClick()
        compose.onNodeWithText("确定").performClick()
        // Confirming with an empty quantity keeps the original 2 × 10 = 20.
        assertEquals(20.0, compose.activity.viewModel.uiState.value.finalAmount, 0.001)
    }

    @Test
    fun scaleSettingOffTakesAWeightByHandAndClearsIt() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        val vm = compose.activity.viewModel
        // With the scale disabled, the cashier page shows a manual weight field instead of live
        // readings.
        compose.runOnUiThread { vm.updateSettings(vm.uiState.value.settings.copy(scaleEnabled = false)) }
        compose.onNodeWithText("手动重量 kg").performTextInput("0.5")
        compose.onNodeWithText("录入").performClick()
        // A manual 0.5 shows as 0.500 kg, with three decimals.
        compose.waitForText("0.500 kg")
        compose.onNodeWithText("清除").performClick()
        // After clearing, the reading shows 0.000 kg followed by ~.
        compose.waitForText("0.000 kg ~")
    }

    @Test
    fun suspendWithNoteThenResumeJoinsTheItemsInTheCart() {
        loginWithTeaInCart()
        val vm = compose.activity.viewModel
        // 本机挂单在同一进程的测试之间共用：只留本测试的
        File(vm.offlineRepository.dataDir, "suspended.json").delete()
        // One Product instance is reused, so both waters share an id and can be matched after
        // resume.
        val water = Product(name = "矿泉水", price = 2.0)
        compose.runOnUiThread { vm.addToCart(water) }
        compose.onNodeWithText("临时挂单").performClick()
        compose.onNodeWithText("欠款人信息").performTextInput("张三欠款")
        compose.onNodeWithText("确认挂单").performClick()
        // Suspending stores the note and empties the cart. Both are checked before the next step.
        compose.waitLooperUntil { vm.uiState.value.suspendedOrders.singleOrNull()?.note == "张三欠款" && vm.uiState.value.cartItems.isEmpty() }
        // A second water is added before resume, so the resumed order has to merge with it.
        compose.runOnUiThread { vm.addToCart(water) }
        compose.onNodeWithText("挂单 / 取单（1）").performClick()
        compose.onNodeWithText("取单").performClick()
        // 挂单里的矿泉水并到购物车里同价的那一行（绿茶取回为本机 p2 号商品）
        compose.waitLooperUntil { vm.uiState.value.cartItems.let { c -> c.size == 2 && (water.id to 2) in c.map { it.product.id to it.quantity } } }
    }

    @Test
    fun paymentDialogOpensWithTheAutoRoundedTotal() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.runOnUiThread { compose.activity.viewModel.addToCart(Product(name = "面包", price = 10.08)) }
        compose.onNodeWithText("结算 ¥10.08").performClick()
        // 10.08 is offered as 10.00 as soon as the payment dialog opens, without a tap on any
        // rounding button.
        compose.waitForText("应收 ¥10.00")
    }

    @Test
    fun memberFoundByPhoneGetsLevelDiscount() {
        // A GOLD member saved locally before login, found without any server.
        runBlocking { OfflineRepository.getInstance(compose.activity).saveMember(Member(id = "m1", name = "李四", phone = "13900000009", level = MemberLevel.GOLD)) }
        loginWithTeaInCart()
        compose.onNodeWithText("会员").performClick()
        compose.onNodeWithText("手机号 / 会员号").performTextInput("13900000009")
        compose.onNodeWithText("查找").performClick()
        compose.waitForText("李四")
        // The gold level gives a 5.00 discount on the 100.00 tea.
        assertEquals(5.0, compose.activity.viewModel.uiState.value.memberDiscount, 0.001)
        compose.onNodeWithText("¥-5.00").assertExists()
    }

    @Test
    fun memberFoundByCardNumberAndAWrongNumberIsNotFound() {
        runBlocking { OfflineRepository.getInstance(compose.activity).saveMember(Member(id = "m9", name = "王五", phone = "13900000099", cardNumber = "88000009")) }
        loginWithTeaInCart()
        compose.onNodeWithText("会员").performClick()
        compose.onNodeWithText("手机号 / 会员号").performTextInput("88000000")
        compose.onNodeWithText("查找").performClick()
        // The error message repeats the number that was searched for.
        compose.waitForText("未找到会员：88000000")
        // The field still holds the failed number, so it is replaced, not appended to.
        compose.onNodeWithText("88000000").performTextReplacement("88000009")
        compose.onNodeWithText("查找").performClick()
        compose.waitLooperUntil { compose.activity.viewModel.uiState.value.currentMember?.name == "王五" }
    }

    @Test
    fun registerMemberByPhone() {
        loginWithTeaInCart()
        compose.onNodeWithText("会员").performClick()
        // The phone is entered with spaces on both sides. The stored member's phone has no spaces.
        compose.onNodeWithText("手机号 / 会员号").performTextInput(" 13800001111 ")
        compose.onNodeWithText("登记新会员").performClick()
        // The new member's name is built from the phone's last four digits.
        compose.waitForText("会员1111")
        assertEquals("13800001111", runBlocking { OfflineRepository.getInstance(compose.activity).searchMember("13800001111") }?.phone)
    }

    @Test
    fun drawerPasswordIsCheckedByServerBeforeOpening() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        val server = StandInServer()
        NetworkClient.getInstance(compose.activity).baseUrl = "http://127.0.0.1:${server.start(0)}"
        compose.onNodeWithText("开钱箱").performClick()
        // Enters each digit on the keypad, then confirms.
        fun enter(pwd: String) { pwd.forEach { compose.onNodeWithText("$it").performClick() }; compose.onNodeWithText("确认开箱").performClick() }
        enter("000000")
        // The server rejects the first password with its own message, and the dialog stays open.
        compose.waitForText("工号或密码错误")
        enter("123456")
        // 密码通过后走小票打印机（网络打印机，没有钱箱口）：弹窗不关，错误行写上打印机通道的报错，进度文字消失
        compose.waitIdleUntil {
            compose.onAllNodesWithText("正在", substring = true).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("小票打印机写入失败", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // The dialog stays open after a printer-side failure, so the cashier can try again.
        compose.onNodeWithText("确认开箱").assertExists()
        server.stop()
    }
}

/** 在线登录：服务器地址指向替身服务器；密码错误显示服务器的提示并停在登录页；服务器状态条、告警角标、下载安装最新版本。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = POS_SCREEN)
class OnlineLoginTest {
    @get:Rule(order = 0) val snapshotWrites = ApplySnapshotWrites()
    /**
     * Created with the test object and started inside the setup rule, so its port is known before
     * the activity starts.
     */
    private val server = StandInServer()
    @get:Rule(order = 0) val setup = object : ExternalResource() {
        override fun before() {
            val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
            NetworkClient.getInstance(ctx).baseUrl = "http://127.0.0.1:${server.start(0)}"
            // Both printers are switched off in the saved settings for this class.
            runBlocking { OfflineRepository.getInstance(ctx).saveSettings(CashierSettings(receiptPrinterEnabled = false, labelPrinterEnabled = false)) }
        }
        // Stops the server after every test, including failed ones.
        override fun after() = server.stop()
    }
    /**
     * Also order 0, so the scale input property is set before MainActivity is created.
     */
    @get:Rule(order = 0) val scale = ScaleFrames()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun loginAgainstServerLoadsItsProducts() {
        compose.login("123456")
        compose.waitForText("红富士苹果")
        // The cashier name comes from the server login, which differs from the offline class's
        // saved name.
        compose.onNodeWithText("收银员：张敏", substring = true).assertExists()
    }

    // 秤与扫码：商品与促销（水果9折、可乐第二瓶半价）来自替身服务器
    private fun loginWithProducts() {
        compose.login("123456")
        compose.waitForText("红富士苹果")
    }

    @Test
    fun weighedAppleTileAddsItsWeightWithFruitPromotion() {
        loginWithProducts()
        // A stable frame with 1.234 kg, then the test waits for the reading to show before tapping
        // the product.
        scale.send("ST,GS,+0001.234kg")
        compose.waitForText("1.234 kg")
        compose.onNodeWithText("红富士苹果").performClick()
        // The line shows the scale weight with the product's per-kg price. The fruit promotion is
        // listed below it.
        compose.waitForText("1.234kg  ¥6.80")
        compose.onNodeWithText("促销：水果9折").assertExists()
    }

    @Test
    fun unstableWeightAsksToWait() {
        loginWithProducts()
        // The same weight in an unstable frame shows with a trailing ~, and tapping the product is
        // refused.
        scale.send("US,GS,+0001.234kg")
        compose.waitForText("1.234 kg ~")
        compose.onNodeWithText("红富士苹果").performClick()
        assertEquals("请等待秤稳定后再添加", ShadowToast.getTextOfLatestToast())
        // The toast alone is not enough: the cart must also stay empty.
        assertTrue(compose.activity.viewModel.uiState.value.cartItems.isEmpty())
    }

    @Test
    fun splitLabelWeightCodeAddsTheWeighedLine() {
        loginWithProducts()
        // Looks up the apple in the synced product list, so its id and data come from the server.
        val apple = compose.activity.viewModel.uiState.value.products.first { it.name == "红富士苹果" }
        fun text(v: String) = mutableStateOf(v)
        // Builds one piece for the apple with count 1 and weight 1.234, and scans its barcode.
        val code = buildPieces(mutableStateOf(apple), mutableIntStateOf(0), text("1"), text("1.234"), text(""), text("13.6"), text(""),
            mutableStateOf(emptyList()), text(""), mutableIntStateOf(0)).single().barcode
        compose.activity.viewModel.deviceManager.onBarcodeScanned!!(code)
        // The scanned line shows the weight encoded in the code, the same as a live 1.234 kg
        // reading.
        compose.waitForText("1.234kg  ¥6.80")
    }

    @Test
    fun colaScannedTwiceIsOneLineWithSecondHalfPrice() {
        loginWithProducts()
        val scan = compose.activity.viewModel.deviceManager.onBarcodeScanned!!
        // The first scan adds one cola at 3.00.
        scan("6901234567892")
        compose.waitForText("×1  ¥3.00")
        scan("6901234567892")
        // A second scan of the same code raises the quantity on the existing line rather than
        // adding a line.
        compose.waitForText("×2  ¥3.00")
        compose.onNodeWithText("促销：可乐第二瓶半价").assertExists()
        // Second half price: 3.00 + 1.50 = 4.50.
        assertEquals(4.5, compose.activity.viewModel.uiState.value.finalAmount, 0.001)
    }

    @Test
    fun pieceTileAddsOneMorePerTapWithAnEmptyScale() {
        loginWithProducts()
        // Two taps on the first matching tile. With nothing on the scale, each tap adds one piece.
        repeat(2) { compose.onAllNodesWithText("可口可乐 500ml").onFirst().performClick() }
        compose.waitForText("×2  ¥3.00")
    }

    /** 购物车里两瓶可乐，本单的促销清空：¥6.00（先等登录后的同步做完，它不再改写促销）。 */
    private fun twoColasWithoutPromotions() {
        loginSynced()
        val cola = vm.uiState.value.products.first { it.barcode == "6901234567892" }
        // Promotions are cleared by writing _uiState directly, then two colas are added in the
        // same block, so the cart is priced without promotion.
        compose.runOnUiThread { vm._uiState.update { it.copy(promotions = emptyList()) }; vm.addToCart(cola, quantity = 2) }
        // 2 × 3.00 = 6.00 with no discount.
        assertEquals(6.0, vm.uiState.value.finalAmount, 0.001)
    }

    @Test
    fun promotionsSyncedWithColasInTheCartRecalculateIt() {
        twoColasWithoutPromotions()
        // Syncing brings back the second-half promotion, and the existing cart is recalculated to
        // 4.50.
        runBlocking { vm.syncPromotionsFromServer() }
        assertEquals(4.5, vm.uiState.value.finalAmount, 0.001)
    }

    @Test
    fun promotionsOfServerSettingsSyncApplyToTheCartOnReturn() {
        twoColasWithoutPromotions()
        compose.onNodeWithText("服务器设置").performClick()
        // The server settings screen is started for a result. The test takes the request and runs
        // that activity itself.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SyncSettingsActivity::class.java, request.intent).setup().get()
        settings.findViewById<android.widget.Button>(R.id.btn_sync_now).performClick()
        // Waits for the sync dialog's success message before returning to the cashier page.
        compose.waitLooperUntil { ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text == "所有数据同步成功！" }
        // Even a cancelled result must make the cashier reload the synced promotions.
        shadowOf(compose.activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        compose.waitLooperUntil { vm.uiState.value.finalAmount == 4.5 }
    }

    @Test
    fun serverOutageShowsInStatusBarAndRetryHidesIt() {
        compose.login("123456")
        compose.waitForText("红富士苹果")
        // Takes the port from the end of the base URL. Example: a URL ending in :5123 gives 5123,
        // so the new server can reuse it.
        val port = NetworkClient.getInstance(compose.activity).baseUrl.substringAfterLast(':').toInt()
        server.stop()
        // Moves the compose clock ahead 30 s so the connection check runs with the server down.
        compose.mainClock.advanceTimeBy(30_000)
        compose.waitForText("❌ 服务器连接失败")
        val again = StandInServer()
        // The new server starts on the same port, so the unchanged base URL reaches it.
        again.start(port)
        compose.onNodeWithText("重试").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("❌ 服务器连接失败").fetchSemanticsNodes().isEmpty() }
        again.stop()
    }

    @Test
    fun railShowsOpenAlertCount() {
        compose.login("123456")
        // The low-stock alert comes from the server data loaded at login.
        compose.waitForText("香蕉库存不足")
        compose.onNodeWithContentDescription("展开").performClick()
        // The expanded rail shows the alert entry with an open count of 1.
        compose.onNode(hasText("异常告警") and hasText("1")).assertExists()
    }

    @Test
    fun downloadLatestVersionIsSkippedByDay() {
        // 本机时区定在此刻为正午：白天不是闲时
        val zone = TimeZone.getDefault()
        // Sets an offset that makes local time about noon. Example: at UTC hour 3 the offset is
        // +9, and at UTC hour 0 it is +12.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        try {
            compose.login("123456")
            // Counts AppUpdater log entries that mention the off-peak skip, compared before and
            // after the tap.
            fun skips() = AppLogCollector.getLogs().count { it.tag == "AppUpdater" && "非闲时" in it.message }
            val before = skips()
            compose.openSettingsRow("下载安装最新版本")
            // 服务端有 450 版，白天的静默升级记下跳过，什么也不下载（店员用「检查更新」升级）
            compose.waitLooperUntil { skips() > before }
            // No apk file may appear in the app's downloads folder.
            assertTrue(compose.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.listFiles().orEmpty().none { it.extension == "apk" })
        } finally {
            // Restores the saved default zone, even when the test fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        // Unlike the offline class, the error text here comes from the server's reply.
        compose.login("000000")
        compose.waitForText("工号或密码错误")
        compose.onNodeWithText("登 录").assertExists()
    }

    // 后台页面：登录后从侧栏打开
    private val vm get() = compose.activity.viewModel
    /** VM 协程在主线程续上：等待时推进主线程消息。 */
    private fun until(cond: () -> Boolean) = compose.waitLooperUntil(cond)
    /**
     * Text waits also pump the main looper, where view-model updates are published.
     */
    private fun untilText(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** 登录后同步商品、促销，最后取功能开关：开关到了即同步完毕。 */
    private fun loginSynced() {
        compose.login("123456")
        // Feature flags arrive last in the post-login sync, so once they are present the products
        // and promotions are loaded.
        until { !vm.uiState.value.featureFlags.isEmpty }
    }
    /**
     * Opens a back-office page from the side rail after the full sync.
     */
    private fun openPage(label: String) {
        loginSynced()
        compose.onNodeWithContentDescription(label).performClick()
    }

    @Test
    fun productsPageShowsCategoryNamesWithCounts() {
        openPage("商品管理")
        // The fruit tab counts two products and the vegetable tab counts one.
        untilText("水果(2)")
        compose.onNodeWithText("蔬菜(1)").assertExists()
    }

    @Test
    fun batchDeleteRemovesBothTickedProducts() {
        loginSynced()
        // 苹果与西红柿都没有条码：勾选认商品 id，勾苹果时西红柿不跟着勾上
        for (id in listOf("p1", "p3")) {
            // Clears the barcode of each product in turn and waits until the change shows in the
            // state.
            compose.runOnUiThread { vm.updateProduct(vm.uiState.value.products.first { it.id == id }.copy(barcode = "")) }
            until { vm.uiState.value.products.first { it.id == id }.barcode.isEmpty() }
        }
        compose.onNodeWithContentDescription("商品管理").performClick()
        compose.onNodeWithText("批量").performClick()
        // Ticks the first two toggleable nodes, the two fruit rows.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("删除商品").performClick()
        // 两件水果一起删掉，分类页签随之更新
        until { runBlocking { vm.offlineRepository.getProducts() }.size == 3 && compose.onAllNodesWithText("水果(2)").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun twoProductEditsStartedTogetherAreBothSaved() {
        loginSynced()
        val (apple, banana) = listOf("p1", "p2").map { id -> vm.uiState.value.products.first { it.id == id } }
        // Both edits are started in one UI-thread block, so their saves overlap.
        compose.runOnUiThread {
            vm.updateProduct(apple.copy(price = 9.9))
            vm.updateProduct(banana.copy(price = 8.8))
        }
        // 后发的香蕉改价落盘后，先发的苹果改价也还在
        fun saved(id: String) = runBlocking { vm.offlineRepository.getProducts() }.first { it.id == id }
        until { saved("p2").price == 8.8 }
        // The earlier apple edit must not be overwritten by the later banana save.
        assertEquals(9.9, saved("p1").price, 0.001)
    }

    @Test
    fun disabledProductIsRefusedAtTheCashier() {
        loginSynced()
        untilText("可口可乐 500ml")
        // Disabling the cola removes its tile from the cashier grid.
        compose.runOnUiThread { vm.toggleProduct(vm.uiState.value.products.first { it.barcode == "6901234567892" }) }
        until { compose.onAllNodesWithText("可口可乐 500ml").fetchSemanticsNodes().isEmpty() }
        // A barcode scan of the disabled product is refused with a toast, and nothing is added to
        // the cart.
        runBlocking { vm.handleBarcodeScan("6901234567892") }
        until { ShadowToast.getTextOfLatestToast() == "可口可乐 500ml 已下架，不能销售" }
        assertTrue(vm.uiState.value.cartItems.isEmpty())
    }

    @Test
    fun stockInByNameFindsTheServerProduct() {
        openPage("库存管理")
        compose.onNodeWithText("扫码入库").performClick()
        compose.onNodeWithText("商品名称/条码查找").performTextInput("香蕉")
        // The search by name finds the banana with its barcode shown in the result row.
        until { compose.onAllNodesWithText("条码 2000002", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("条码 2000002", substring = true).performClick()
        compose.onNodeWithText("进货数量").performTextInput("5")
        compose.onNodeWithText("确认入库").performClick()
        // Banana stock goes from 80 to 80 + 5 = 85.
        until { vm.storeStock.value.any { it.barcode == "2000002" && it.stock == 85 } }
    }

    @Test
    fun inventoryShowsLogTimeAndStockValueAtSalePrice() {
        loginSynced()
        untilText("香蕉")
        // Sets a cost of 1.0. The stock value shown later is still computed at the sale price.
        compose.runOnUiThread { vm.updateProduct(vm.uiState.value.products.first { it.id == "p2" }.copy(cost = 1.0)) }
        until { runBlocking { vm.offlineRepository.getProducts() }.any { it.cost == 1.0 } }
        var done = false
        // stockIn reports through its callback. done is set only when ok is true.
        compose.runOnUiThread { vm.stockIn("2000002", 4) { ok, _ -> done = ok } }
        until { done }
        compose.onNodeWithContentDescription("库存管理").performClick()
        // The banana's 80 + 4 = 84 appears in the sum as 84 × 3.5.
        untilText("¥2562") // 120×6.8 + 84×3.5 + 60×4.2 + 200×3 + 300×2
        compose.onNodeWithText("库存记录(", substring = true).performClick()
        // The newest stock record for p2 supplies the timestamp expected in the list.
        val at = runBlocking { InventoryService.getInstance(compose.activity).getStockRecords("p2") }.first().createdAt
        untilText("入库 · 张敏 · " + SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(at)))
    }

    /**
     * use closes this listener when the test ends, whatever its outcome.
     */
    @Test
    fun splitScaleReadingIntoThreePrintsAndSavesHalfKiloPiecesPricedPerKilo() = PrinterListener().use { printer ->
        loginSynced()
        // Points the label printer at this test's own listener, not at any class rule.
        compose.runOnUiThread { vm.updateSettings(vm.uiState.value.settings.copy(labelPrinterEnabled = true, labelPrinterIp = "127.0.0.1", labelPrinterPort = printer.port)) }
        compose.onNodeWithContentDescription("分割称重").performClick()
        // 只在后台商品库里的商品由关键字的后台搜索找到
        synchronized(server.store) { server.store.add("products", obj("name" to "苹果干", "price" to 20.0)) }
        // Searching must list both the server-only product added just before and the local apple.
        compose.onNodeWithText("输入商品名 / 编码 / 条码").performTextInput("苹果")
        untilText("苹果干")
        untilText("红富士苹果")
        compose.onNodeWithText("红富士苹果").performClick()
        // A 1.5 kg reading is applied directly, and its button shows Read: 1.500 kg.
        compose.runOnUiThread { vm.updateWeight(1.5, vm.uiState.value) }
        compose.onNodeWithText("Read: 1.500 kg").performClick()
        // Taps 1, backspace, then 3, so the piece count becomes 3.
        compose.onNode(hasText("1") and hasClickAction()).performClick() // 份数：屏幕数字键盘
        compose.onNodeWithText("退格").performClick()
        compose.onAllNodesWithText("3").onLast().performClick() // 键盘的 3（步骤条也有 3）
        // 1.5 kg ÷ 3 pieces gives 0.500 per piece.
        compose.onNode(hasSetTextAction() and hasText("0.500")).assertExists() // 每份重量跟着份数变
        // Enters 13.6 as the per-kg price in the first price field.
        compose.onAllNodes(hasSetTextAction() and hasText("Tsh/kg"))[0].performTextInput("13.6")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("生成标签（3 张）"))
        compose.onNodeWithText("生成标签（3 张）").performClick()
        // 接着秤时标签也送到设置里的价签打印机
        compose.onNodeWithText("全部打印").performClick()
        // Three labels are sent, and the listener must have received bytes.
        untilText("已发送 3 张标签到打印机")
        assertTrue(printer.received > 0)
        compose.onNodeWithText("存为商品").performClick()
        // Saving creates three products named after the apple, each weighing 0.5.
        until { runBlocking { vm.offlineRepository.getProducts() }.count { it.name.startsWith("红富士苹果(分割#") && it.weight == 0.5 } == 3 }
        val piece = runBlocking { vm.offlineRepository.getProducts() }.first { it.name == "红富士苹果(分割#1/3)" }
        // Piece #1 keeps the typed 13.6 as its per-kg price.
        assertEquals(13.6, piece.pricePerKg(), 0.001)
        // 扫分切件的码：按分切件自己的单价计
        runBlocking { vm.handleBarcodeScan(piece.barcode) }
        // Scanning the piece adds one line at 13.6 for 0.5 kg.
        until { vm.uiState.value.cartItems.singleOrNull()?.let { it.price == 13.6 && it.weight == 0.5 } == true }
    }

    @Test
    fun promotionsPageShowsTheDiscounts() {
        openPage("促销管理")
        // The promotions page lists the server's discounts as text.
        untilText("9折")
        compose.onNodeWithText("第二件 5折").assertExists()
    }

    @Test
    fun manualDeliveryReachesTheServerWithItsFees() {
        openPage("配送管理")
        // The delivery list loads as soon as the page opens and shows one order.
        untilText("外卖配送（1）") // 打开即加载
        // 服务器来的单只有商品摘要：详情里列成一行
        compose.onNodeWithText("DL0001").performClick()
        compose.onNodeWithText("商品").assertExists()
        // The item summary appears in two nodes of the detail view.
        compose.onAllNodesWithText("红富士苹果 x2").assertCountEquals(2)
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("手工录入").performClick()
        compose.onNodeWithText("收货人").performTextInput("张三")
        compose.onNodeWithText("电话").performTextInput("13800000000")
        compose.onNodeWithText("地址").performTextInput("幸福路1号")
        compose.onNodeWithText("商品（每行：名称 x 数量 x 单价）").performTextInput("苹果 x 2 x 3.5")
        compose.onNodeWithText("配送费").performTextInput("5")
        compose.onNodeWithText("打包费").performTextInput("2")
        compose.onNodeWithText("提交").performClick()
        // 列表重新从服务器加载：新单带着两项费用
        until { vm.deliveries.value.any { it.customerName == "张三" && it.deliveryFee == 5.0 && it.packagingFee == 2.0 } }
    }
}

/** 记住账号：启动即自动登录；设置面板里切换账号清除登录记忆并回到登录页；锁屏（按钮与闲置）保留记忆。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = POS_SCREEN)
class RememberedLoginTest {
    @get:Rule(order = 0) val snapshotWrites = ApplySnapshotWrites()
    @get:Rule(order = 0) val setup = lastLogin(remember = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun autoLoginThenSwitchAccount() {
        // No login call here. The saved remembered login takes the app straight to the cashier
        // page.
        compose.openSettingsRow("更换账号登录")
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("登 录")
        // After switching accounts the direct-login option is gone and rememberLogin is false.
        compose.onAllNodesWithText("直接登录", substring = true).assertCountEquals(0)
        assertFalse(compose.activity.viewModel.uiState.value.settings.rememberLogin)
    }

    @Test
    fun lockByControlAndByIdleTimeThenLoginAgain() {
        compose.waitForText("请选择商品")
        // The lock button returns to login and keeps the account filled in.
        compose.onNodeWithText("锁屏").performClick()
        compose.waitForText("登 录")
        compose.onNodeWithText("1001").assertExists()
        compose.onNodeWithText("直接登录", substring = true).performClick()
        compose.waitForText("请选择商品")
        val vm = compose.activity.viewModel
        // Turns on a 60 s idle lock.
        compose.runOnUiThread { vm.updateSettings(vm.uiState.value.settings.copy(autoLockEnabled = true, autoLockTimeout = 60)) }
        compose.mainClock.advanceTimeBy(59_000)
        compose.onNodeWithText("请选择商品").assertExists()
        // 59 s + 2 s = 61 s, past the 60 s timeout, so the lock fires.
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForText("登 录")
        // An idle lock keeps the remembered login.
        assertTrue(vm.uiState.value.settings.rememberLogin)
    }
}

