package com.selvolix.weighingscale

import android.os.Looper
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
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import com.selvolix.weighingscale.ui.main.updateWeight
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
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.repository.OfflineRepository
import com.selvolix.weighingscale.server.StandInServer
import com.selvolix.weighingscale.ui.main.addToCart
import com.selvolix.weighingscale.ui.main.sha256Hex
import com.selvolix.weighingscale.ui.main.submitPayment
import com.selvolix.weighingscale.util.LoginCredentialCipher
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
    fun wholeOrderPriceChangeThroughKeypad() {
        loginWithTeaInCart()
        compose.onNodeWithText("整单改价").performClick()
        compose.onNodeWithText("请输入新价格").performClick()
        compose.onNodeWithText("8").performClick()
        compose.onNodeWithText("0").performClick()
        compose.onNodeWithText("确认改价").performClick()
        compose.onAllNodesWithText("确认改价").assertCountEquals(0)
        assertEquals(80.0, compose.activity.viewModel.uiState.value.finalAmount, 0.001)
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
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun loginAgainstServerLoadsItsProducts() {
        compose.login("123456")
        compose.waitForText("红富士苹果")
        compose.onNodeWithText("收银员：张敏", substring = true).assertExists()
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        compose.login("000000")
        compose.waitForText("工号或密码错误")
        compose.onNodeWithText("登 录").assertExists()
    }

    // 后台页面：登录后从侧栏打开
    private val vm get() = compose.activity.viewModel
    /** VM 协程在主线程续上：等待时推进主线程消息。 */
    private fun until(cond: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun untilText(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** 登录后同步商品、促销，最后取功能开关：开关到了即同步完毕。 */
    private fun loginSynced() {
        compose.login("123456")
        until { !vm.uiState.value.featureFlags.isEmpty }
    }
    private fun openPage(label: String) {
        loginSynced()
        compose.onNodeWithContentDescription(label).performClick()
    }

    @Test
    fun productsPageShowsCategoryNamesWithCounts() {
        openPage("商品管理")
        untilText("水果(2)")
        compose.onNodeWithText("蔬菜(1)").assertExists()
    }

    @Test
    fun batchDeleteRemovesBothTickedProducts() {
        openPage("商品管理")
        compose.onNodeWithText("批量").performClick()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("删除商品").performClick()
        // 两件水果一起删掉，分类页签随之更新
        until { runBlocking { vm.offlineRepository.getProducts() }.size == 3 && compose.onAllNodesWithText("水果(2)").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun disabledProductIsRefusedAtTheCashier() {
        loginSynced()
        untilText("可口可乐 500ml")
        compose.runOnUiThread { vm.toggleProduct(vm.uiState.value.products.first { it.barcode == "6901234567892" }) }
        until { compose.onAllNodesWithText("可口可乐 500ml").fetchSemanticsNodes().isEmpty() }
        runBlocking { vm.handleBarcodeScan("6901234567892") }
        until { ShadowToast.getTextOfLatestToast() == "可口可乐 500ml 已下架，不能销售" }
        assertTrue(vm.uiState.value.cartItems.isEmpty())
    }

    @Test
    fun stockInByNameFindsTheServerProduct() {
        openPage("库存管理")
        compose.onNodeWithText("扫码入库").performClick()
        compose.onNodeWithText("商品名称/条码查找").performTextInput("香蕉")
        until { compose.onAllNodesWithText("条码 2000002", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("条码 2000002", substring = true).performClick()
        compose.onNodeWithText("进货数量").performTextInput("5")
        compose.onNodeWithText("确认入库").performClick()
        until { vm.storeStock.value.any { it.barcode == "2000002" && it.stock == 85 } }
    }

    @Test
    fun inventoryShowsLogTimeAndStockValueAtSalePrice() {
        loginSynced()
        untilText("香蕉")
        compose.runOnUiThread { vm.updateProduct(vm.uiState.value.products.first { it.id == "p2" }.copy(cost = 1.0)) }
        until { runBlocking { vm.offlineRepository.getProducts() }.any { it.cost == 1.0 } }
        var done = false
        compose.runOnUiThread { vm.stockIn("2000002", 4) { ok, _ -> done = ok } }
        until { done }
        compose.onNodeWithContentDescription("库存管理").performClick()
        untilText("¥2562") // 120×6.8 + 84×3.5 + 60×4.2 + 200×3 + 300×2
        compose.onNodeWithText("库存记录(", substring = true).performClick()
        val at = runBlocking { InventoryService.getInstance(compose.activity).getStockRecords("p2") }.first().createdAt
        untilText("入库 · 张敏 · " + SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(at)))
    }

    @Test
    fun splitScaleReadingIntoThreeSavesHalfKiloPiecesPricedPerKilo() {
        openPage("分割称重")
        compose.onNodeWithText("输入商品名 / 编码 / 条码").performTextInput("苹果")
        untilText("红富士苹果")
        compose.onNodeWithText("红富士苹果").performClick()
        compose.runOnUiThread { vm.updateWeight(1.5, vm.uiState.value) }
        compose.onNodeWithText("Read: 1.500 kg").performClick()
        compose.onNode(hasText("1") and hasClickAction()).performClick() // 份数：屏幕数字键盘
        compose.onNodeWithText("退格").performClick()
        compose.onAllNodesWithText("3").onLast().performClick() // 键盘的 3（步骤条也有 3）
        compose.onNode(hasSetTextAction() and hasText("0.500")).assertExists() // 每份重量跟着份数变
        compose.onAllNodes(hasSetTextAction() and hasText("Tsh/kg"))[0].performTextInput("13.6")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("生成标签（3 张）"))
        compose.onNodeWithText("生成标签（3 张）").performClick()
        compose.onNodeWithText("存为商品").performClick()
        until { runBlocking { vm.offlineRepository.getProducts() }.count { it.name.startsWith("红富士苹果(分割#") && it.weight == 0.5 } == 3 }
        val piece = runBlocking { vm.offlineRepository.getProducts() }.first { it.name == "红富士苹果(分割#1/3)" }
        assertEquals(13.6, piece.pricePerKg(), 0.001)
    }

    @Test
    fun promotionsPageShowsTheDiscounts() {
        openPage("促销管理")
        untilText("9折")
        compose.onNodeWithText("第二件 5折").assertExists()
    }

    @Test
    fun manualDeliveryReachesTheServerWithItsFees() {
        openPage("配送管理")
        untilText("外卖配送（1）") // 打开即加载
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

