package com.selvolix.weighingscale

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberLevel
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.SyncStatus
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.repository.OfflineRepository
import com.selvolix.weighingscale.server.StandInServer
import com.selvolix.weighingscale.ui.main.addToCart
import com.selvolix.weighingscale.ui.pages.buildPieces
import com.selvolix.weighingscale.ui.main.sha256Hex
import com.selvolix.weighingscale.ui.main.submitPayment
import com.selvolix.weighingscale.util.LoginCredentialCipher
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** 收银机横屏。 */
const val POS_SCREEN = "w1280dp-h800dp-land"

/** 服务器不可达（端口 1）；上次在线登录留下工号 1001 与密码 123456 的摘要，remember 时另存加密密码。 */
internal fun lastLogin(remember: Boolean) = object : ExternalResource() {
    override fun before() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        NetworkClient.getInstance(ctx).baseUrl = "http://127.0.0.1:1"
        val settings = CashierSettings(
            cashierId = "1001", cashierName = "张三", cashierPasswordHash = sha256Hex("123456"),
            rememberLogin = remember, rememberedPassword = if (remember) LoginCredentialCipher.encrypt(ctx, "123456") else "",
        )
        runBlocking { OfflineRepository.getInstance(ctx).saveSettings(settings) }
    }
}

/** 登录页以工号 1001 和给定密码登录。 */
internal fun AndroidComposeTestRule<*, *>.login(password: String) {
    onNodeWithText("工号 / 手机号").performTextReplacement("1001")
    onNodeWithText("密码").performTextInput(password)
    onNodeWithText("登 录").performClick()
}

internal fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * 秤：stub.serial.input 指向一个文件，send 往里追加一帧，替身串口读到即为秤发来的数据。
 * 主机有 /dev/ttyS* 之类的名字时走原生串口（替身 ShadowNativeSerialPort），没有时走接上的一台 USB 串口替身。
 */
class ScaleFrames : ExternalResource() {
    private val file = File.createTempFile("scale", ".txt")
    override fun before() {
        System.setProperty("stub.serial.input", file.path)
        attachUsbSerial()
    }
    override fun after() { System.clearProperty("stub.serial.input"); file.delete() }
    fun send(frame: String) = file.appendText(frame + "\r\n")

    companion object {
        fun attachUsbSerial() {
            val usb = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(UsbManager::class.java)
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 0, 0, 0, null, null, "1", arrayOf<UsbConfiguration>(),
                null, false, false, false, false, false).build(IUsbSerialReader.Default())
            shadowOf(usb).addOrUpdateUsbDevice(device, true)
        }
    }
}

/** 收银页左栏"设置"打开设置面板，点其中一行。 */
internal fun AndroidComposeTestRule<*, *>.openSettingsRow(row: String) {
    waitForText("请选择商品")
    onNodeWithContentDescription("设置").performClick()
    onNodeWithText(row).performClick()
}

/** 启动、登录（离线回退）、设置面板（退出登录、开关保存、退出系统确认）、退出手势：从 MainActivity 走用户路径。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = POS_SCREEN)
class MainActivityTest {
    @get:Rule(order = 0) val setup = lastLogin(remember = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsLoginAndOfflineLoginOpensCashierPage() {
        compose.onNodeWithText("示例商超收银台").assertExists()
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.onNodeWithText("收银员：张三", substring = true).assertExists()
    }

    @Test
    fun wrongPasswordWhileOfflineStaysOnLogin() {
        compose.login("999999")
        compose.waitForText("无法连接服务器，且离线登录校验失败")
        compose.onNodeWithText("登 录").assertExists()
    }

    @Test
    fun logoutFromSettingsReturnsToLogin() {
        compose.login("123456")
        compose.openSettingsRow("退出登录")
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("登 录")
    }

    @Test
    fun settingsToggleIsSavedAndExitSystemAsksConfirmation() {
        compose.login("123456")
        compose.openSettingsRow("退出系统")
        compose.onNodeWithText("确定要退出收银系统吗？").assertExists()
        compose.onNodeWithText("取消").performClick()
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("分店名称"))).performScrollToNode(hasText("自动抹零"))
        compose.onAllNodes(isToggleable())[0].performClick()
        val repo = OfflineRepository.getInstance(compose.activity)
        compose.waitUntil(30_000) { !runBlocking { repo.getSettings() }.roundingEnabled }
    }

    @Test
    fun settingsOpensTheLogView() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("分店名称"))).performScrollToNode(hasText("查看运行日志"))
        compose.onNodeWithText("查看运行日志").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("运行日志", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deviceManagementTestPrintReportsTheResult() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("分店名称"))).performScrollToNode(hasText("服务器设置"))
        compose.onAllNodesWithText("设备管理")[1].performClick()
        compose.onNodeWithText("测试打印").performClick()
        compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "测试打印失败: 打印机未初始化" }
    }

    @Test
    fun exitSwipeAsksForConfirmation() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNodeWithText("确定要退出收银系统吗？").assertExists()
        compose.onNodeWithText("取消").performClick()
        compose.onAllNodesWithText("确定要退出收银系统吗？").assertCountEquals(0)
    }

    @Test
    fun payButtonOpensPaymentAndCashCompletesTheOrder() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        val vm = compose.activity.viewModel
        compose.runOnUiThread { vm.addToCart(Product(name = "矿泉水", price = 10.0), quantity = 2) }
        compose.onNodeWithText("结算 ¥20.00").performClick()
        compose.onNodeWithText("选择支付方式").assertExists()
        // 现金输入弹窗带输入框，Robolectric 下不会空闲：实收经收款弹窗的回调交给 VM
        compose.runOnUiThread { vm.submitPayment(PaymentMethod.CASH, 50.0, 30.0, null) }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("找零 ¥30.00", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("请选择商品").assertExists()
        compose.waitUntil(30_000) { runBlocking { vm.offlineRepository.getOrders() }.any { it.paidAmount == 50.0 } }
    }

    @Test
    fun cartChangeIsBroadcastToCustomerDisplay() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.runOnUiThread { compose.activity.viewModel.addToCart(Product(name = "矿泉水", price = 10.0)) }
        compose.waitUntil(30_000) {
            shadowOf(compose.activity.application).broadcastIntents.any { it.getStringExtra("cart_items_json")?.contains("矿泉水") == true }
        }
    }

    @Test
    fun voucherTileOpensVoucherSelection() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.runOnUiThread { compose.activity.viewModel.addToCart(Product(name = "矿泉水", price = 10.0)) }
        compose.onNodeWithText("结算 ¥10.00").performClick()
        compose.onNodeWithText("代金券").performClick()
        compose.waitForText("选择代金券")
    }

    @Test
    fun qrPaymentConfirmedInMockModeShowsTheResult() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        val server = StandInServer()
        NetworkClient.getInstance(compose.activity).baseUrl = "http://127.0.0.1:${server.start(0)}"
        compose.runOnUiThread { compose.activity.viewModel.addToCart(Product(name = "矿泉水", price = 10.0)) }
        compose.onNodeWithText("结算 ¥10.00").performClick()
        compose.onNodeWithText("微信支付宝").performClick()
        compose.onNodeWithText("支付宝出示收款码").performClick()
        compose.waitForText("确认已支付（模拟）")
        compose.onNodeWithText("确认已支付（模拟）").performClick()
        compose.waitForText("收款成功 ¥10.00")
        server.stop()
    }

    // 收银台弹窗：整单改价（数字键盘）、会员查找挂单享折扣、手机号登记会员
    private fun loginWithTeaInCart() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.runOnUiThread { compose.activity.viewModel.addToCart(Product(id = "p2", name = "绿茶", price = 100.0)) }
    }

    @Test
    fun wholeOrderPriceChangeWithReasonIsRoundedSavedAndUploaded() {
        loginWithTeaInCart()
        val server = StandInServer()
        NetworkClient.getInstance(compose.activity).baseUrl = "http://127.0.0.1:${server.start(0)}"
        compose.onNodeWithText("整单改价").performClick()
        compose.onNodeWithText("请输入新价格").performClick()
        "80.5".forEach { compose.onNodeWithText("$it").performClick() }
        compose.onNodeWithText("改价原因").performTextInput("老顾客")
        compose.onNodeWithText("确认改价").performClick()
        compose.onAllNodesWithText("确认改价").assertCountEquals(0)
        // 抹角从改价后的 80.50 抹到 80.00，而不是按购物车重算回 100
        compose.onNodeWithText("结算 ¥80.50").performClick()
        compose.onNodeWithText("抹角").performClick()
        compose.onNodeWithText("应收 ¥80.00").assertExists()
        val vm = compose.activity.viewModel
        compose.runOnUiThread { vm.submitPayment(PaymentMethod.CASH, 80.0, 0.0, null) }
        // 收款后的上报在主线程上接续：等待时让主线程空闲
        compose.waitUntil(30_000) {
            compose.waitForIdle()
            runBlocking { vm.offlineRepository.getOrders() }.any { it.priceChangeReason == "老顾客" && it.roundingAmount == 0.5 && it.syncStatus == SyncStatus.SYNCED }
        }
        server.stop()
    }

    // 改行弹窗：数字键连续输入；清空数量后确定不把整行变成 0 元
    private fun editWaterLine() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        compose.runOnUiThread { compose.activity.viewModel.addToCart(Product(name = "矿泉水", price = 10.0), quantity = 2) }
        compose.onNodeWithText("矿泉水").performClick()
    }

    @Test
    fun lineEditorTakesAPriceOfSeveralKeys() {
        editWaterLine()
        compose.onNodeWithText("10.00").performClick()
        "1.5".forEach { compose.onNodeWithText("$it").performClick() }
        compose.onNodeWithText("确定").performClick()
        val line = compose.activity.viewModel.uiState.value.cartItems.single()
        assertEquals(1.5, line.price, 0.001)
        assertEquals(3.0, line.finalAmount, 0.001)
    }

    @Test
    fun clearedQuantityConfirmedKeepsTheLinePrice() {
        editWaterLine()
        compose.onNodeWithText("清空").performClick()
        compose.onNodeWithText("确定").performClick()
        assertEquals(20.0, compose.activity.viewModel.uiState.value.finalAmount, 0.001)
    }

    @Test
    fun scaleSettingOffTakesAWeightByHandAndClearsIt() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        val vm = compose.activity.viewModel
        compose.runOnUiThread { vm.updateSettings(vm.uiState.value.settings.copy(scaleEnabled = false)) }
        compose.onNodeWithText("手动重量 kg").performTextInput("0.5")
        compose.onNodeWithText("录入").performClick()
        compose.waitForText("0.500 kg")
        compose.onNodeWithText("清除").performClick()
        compose.waitForText("0.000 kg ~")
    }

    @Test
    fun suspendWithNoteFromCashierPage() {
        loginWithTeaInCart()
        compose.onNodeWithText("临时挂单").performClick()
        compose.onNodeWithText("欠款人信息").performTextInput("张三欠款")
        compose.onNodeWithText("确认挂单").performClick()
        compose.waitUntil(30_000) { compose.activity.viewModel.uiState.value.suspendedOrders.any { it.note == "张三欠款" } }
    }

    @Test
    fun memberFoundByPhoneGetsLevelDiscount() {
        runBlocking { OfflineRepository.getInstance(compose.activity).saveMember(Member(id = "m1", name = "李四", phone = "13900000009", level = MemberLevel.GOLD)) }
        loginWithTeaInCart()
        compose.onNodeWithText("会员").performClick()
        compose.onNodeWithText("手机号 / 会员卡号").performTextInput("13900000009")
        compose.onNodeWithText("查找").performClick()
        compose.waitForText("李四")
        assertEquals(5.0, compose.activity.viewModel.uiState.value.memberDiscount, 0.001)
        compose.onNodeWithText("¥-5.00").assertExists()
    }

    @Test
    fun registerMemberByPhone() {
        loginWithTeaInCart()
        compose.onNodeWithText("会员").performClick()
        compose.onNodeWithText("手机号 / 会员卡号").performTextInput(" 13800001111 ")
        compose.onNodeWithText("登记新会员").performClick()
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
        fun enter(pwd: String) { pwd.forEach { compose.onNodeWithText("$it").performClick() }; compose.onNodeWithText("确认开箱").performClick() }
        enter("000000")
        compose.waitForText("工号或密码错误")
        enter("123456")
        // 替身环境无钱箱：校验通过后去开箱，开箱失败时弹窗留着并提示
        compose.waitUntil(10_000) { compose.onAllNodesWithText("开箱失败", substring = true).fetchSemanticsNodes().isNotEmpty() }
        server.stop()
    }
}

/** 在线登录：服务器地址指向替身服务器；密码错误显示服务器的提示并停在登录页。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = POS_SCREEN)
class OnlineLoginTest {
    private val server = StandInServer()
    @get:Rule(order = 0) val setup = object : ExternalResource() {
        override fun before() {
            val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
            NetworkClient.getInstance(ctx).baseUrl = "http://127.0.0.1:${server.start(0)}"
            runBlocking { OfflineRepository.getInstance(ctx).saveSettings(CashierSettings()) }
        }
        override fun after() = server.stop()
    }
    @get:Rule(order = 0) val scale = ScaleFrames()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun loginAgainstServerLoadsItsProducts() {
        compose.login("123456")
        compose.waitForText("红富士苹果")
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
        scale.send("ST,GS,+0001.234kg")
        compose.waitForText("1.234 kg")
        compose.onNodeWithText("红富士苹果").performClick()
        compose.waitForText("1.234kg  ¥6.80")
        compose.onNodeWithText("促销：水果9折").assertExists()
    }

    @Test
    fun unstableWeightAsksToWait() {
        loginWithProducts()
        scale.send("US,GS,+0001.234kg")
        compose.waitForText("1.234 kg ~")
        compose.onNodeWithText("红富士苹果").performClick()
        assertEquals("请等待秤稳定后再添加", ShadowToast.getTextOfLatestToast())
        assertTrue(compose.activity.viewModel.uiState.value.cartItems.isEmpty())
    }

    @Test
    fun splitLabelWeightCodeAddsTheWeighedLine() {
        loginWithProducts()
        val apple = compose.activity.viewModel.uiState.value.products.first { it.name == "红富士苹果" }
        fun text(v: String) = mutableStateOf(v)
        val code = buildPieces(mutableStateOf(apple), mutableIntStateOf(0), text("1"), text("1.234"), text(""), text("13.6"), text(""),
            mutableStateOf(emptyList()), text(""), mutableIntStateOf(0)).single().barcode
        compose.activity.viewModel.deviceManager.onBarcodeScanned!!(code)
        compose.waitForText("1.234kg  ¥6.80")
    }

    @Test
    fun colaScannedTwiceIsOneLineWithSecondHalfPrice() {
        loginWithProducts()
        val scan = compose.activity.viewModel.deviceManager.onBarcodeScanned!!
        scan("6901234567892")
        compose.waitForText("×1  ¥3.00")
        scan("6901234567892")
        compose.waitForText("×2  ¥3.00")
        compose.onNodeWithText("促销：可乐第二瓶半价").assertExists()
        assertEquals(4.5, compose.activity.viewModel.uiState.value.finalAmount, 0.001)
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        compose.login("000000")
        compose.waitForText("工号或密码错误")
        compose.onNodeWithText("登 录").assertExists()
    }
}

/** 记住账号：启动即自动登录；设置面板里切换账号清除登录记忆并回到登录页。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = POS_SCREEN)
class RememberedLoginTest {
    @get:Rule(order = 0) val setup = lastLogin(remember = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun autoLoginThenSwitchAccount() {
        compose.openSettingsRow("更换账号登录")
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("登 录")
        compose.onAllNodesWithText("直接登录", substring = true).assertCountEquals(0)
        assertFalse(compose.activity.viewModel.uiState.value.settings.rememberLogin)
    }
}

