/*
 * Drives the cashier UI through a Compose rule on MainActivity under Robolectric, then polls the
 * StandInServer's collections until each sale's member, coupon and stock effects show up there.
 * The two order 0 rules wrap the order 1 compose rule. So before the activity is created, leftover
 * snapshot writes are applied, the shared NetworkClient points at the freshly started server,
 * printers are switched off in the saved settings and members are synced. Each test logs in and
 * waits on uiState signals such as featureFlags. It then acts by clicks or direct view-model calls
 * and waits on both the device repository and onServer snapshots read under the store's lock.
 */
package com.selvolix.weighingscale

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.remote.EnhancedSyncManager
import com.selvolix.weighingscale.data.remote.EnhancedSyncManager.SyncTaskStatus
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.remote.SyncManager
import com.selvolix.weighingscale.data.repository.OfflineRepository
import com.selvolix.weighingscale.server.StandInServer
import com.selvolix.weighingscale.server.num
import com.selvolix.weighingscale.server.str
import com.selvolix.weighingscale.ui.main.CashPaymentAction
import com.selvolix.weighingscale.ui.main.addToCart
import com.selvolix.weighingscale.ui.main.submitPayment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.abs

/** 一单的会员、券与库存变动经上传队列到达替身服务器：会员卡扣款、消费积分、代金券核销、会员管理页充值与赠积分、卖出扣库存。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = POS_SCREEN)
class SaleEffectsTest {
    /**
     * One server per test instance, started on port 0 so the system picks a free port, and stopped
     * in the rule's after().
     */
    private val server = StandInServer()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Order 0 places this rule outside the compose rule, so writes left pending by an earlier test
     * are applied before the activity starts.
     */
    @get:Rule(order = 0) val snapshotWrites = ApplySnapshotWrites()
    @get:Rule(order = 0) val setup = object : ExternalResource() {
        override fun before() {
            // The port returned by start(0) goes into the NetworkClient singleton's baseUrl, so
            // requests made through that instance reach this server.
            NetworkClient.getInstance(app).baseUrl = "http://127.0.0.1:${server.start(0)}"
            // 服务器会员经立即同步的会员一步到本机
            runBlocking { OfflineRepository.getInstance(app).saveSettings(CashierSettings(receiptPrinterEnabled = false, labelPrinterEnabled = false)); SyncManager(app).syncMembers() }
        }
        // Runs after the order 1 compose rule has finished, because the order 0 rule wraps it.
        override fun after() = server.stop()
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.viewModel
    private val repo get() = OfflineRepository.getInstance(app)

    /** 服务器上某集合的记录（服务器处理请求时持有同一把锁）。 */
    private fun onServer(col: String) = synchronized(server.store) { server.store.all(col).toList() }
    /**
     * single fails the test if the server holds no m1 record or more than one.
     */
    private fun serverM1() = onServer("members").single { it.str("id") == "m1" }
    /** 在线登录；可先按手机号挂会员，购物车放入服务器商品 productId × qty。 */
    private fun loginAndSell(productId: String, qty: Int, phone: String? = null) {
        compose.login("123456")
        // 登录后依次同步商品、促销，再取功能开关：开关到了，本机商品即服务器的
        compose.waitIdleUntil { !vm.uiState.value.featureFlags.isEmpty && vm.uiState.value.products.any { it.id == productId } }
        compose.waitForText("会员")
        // With phone null the sale has no member, as in the voucher and stock tests.
        if (phone != null) {
            compose.onNodeWithText("会员").performClick()
            compose.onNodeWithText("手机号 / 会员号").performTextInput(phone)
            compose.onNodeWithText("查找").performClick()
            // Waits until the looked-up member is current, because earning points and card payment
            // read currentMember.
            compose.waitIdleUntil { vm.uiState.value.currentMember?.phone == phone }
        }
        // Adds the server's product through the view model on the UI thread instead of by scanning
        // or tapping.
        compose.runOnUiThread { vm.addToCart(vm.uiState.value.products.first { it.id == productId }, quantity = qty) }
    }

    @Test
    fun memberCardPaymentLowersTheServerBalanceWithARecord() {
        loginAndSell("p5", 3, "13800000001")
        // The checkout label carries the amount formatted to two decimals, so the text is built
        // from the current finalAmount.
        compose.onNodeWithText("结算 ¥%.2f".format(vm.uiState.value.finalAmount)).performClick()
        // 收款弹窗一打开即按设置抹零
        val due = compose.runOnIdle { vm.uiState.value.finalAmount }
        compose.onNodeWithText("会员卡余额").performClick()
        compose.onNodeWithText("使用会员卡支付 ¥%.2f".format(due)).performClick()
        compose.waitForText("收款成功 ¥%.2f".format(due))
        // The consume record holds a negative amount: amount + due near zero means amount is -due,
        // e.g. due 12.00 needs amount -12.00; the 0.001 tolerance absorbs floating-point error.
        compose.waitIdleUntil { onServer("balance_records").any { it.str("memberId") == "m1" && it.str("type") == "CONSUME" && abs(it.num("amount") + due) < 0.001 } }
        // The test expects m1 to start at 100.0 on the server, so the balance must fall by exactly
        // what was paid.
        compose.waitIdleUntil { abs(serverM1().num("balance") - (100.0 - due)) < 0.001 }
    }

    @Test
    fun memberPurchaseEarnsPointsOnDeviceAndServer() {
        loginAndSell("p5", 5, "13800000001")
        // Points are computed by the member's own rule before paying, so the expectation follows
        // whatever rate the model applies.
        val earned = vm.uiState.value.currentMember!!.calculateEarnPoints(vm.uiState.value.finalAmount)
        // Tenders 10.0 in cash and passes the change as 10.0 minus the amount due.
        compose.runOnUiThread { vm.submitPayment(PaymentMethod.CASH, 10.0, 10.0 - vm.uiState.value.finalAmount, null) }
        // m1 is expected to start at 520 points; the device total is checked first, then the
        // server's.
        compose.waitIdleUntil { runBlocking { repo.getMemberById("m1") }?.points == 520 + earned }
        // The server must show both the new total and at least one points record for m1.
        compose.waitIdleUntil { serverM1().num("points").toInt() == 520 + earned && onServer("points_records").any { it.str("memberId") == "m1" } }
    }

    @Test
    fun voucherPaymentRedeemsTheNewMembersCouponOnTheServer() {
        // No phone here: the sale starts without a member, and a new one is registered below; 30
        // of p5 make the 60.00 checkout total used later.
        loginAndSell("p5", 30)
        // 新会员按优惠券模板的新会员规则得到「满50减5」
        compose.onNodeWithText("会员").performClick()
        compose.onNodeWithText("手机号 / 会员号").performTextInput("13700000007")
        compose.onNodeWithText("登记新会员").performClick()
        compose.waitIdleUntil { vm.uiState.value.currentMember?.phone == "13700000007" }
        val member = vm.uiState.value.currentMember!!
        // Checkout opens only once the repository holds at least one coupon for the new member, so
        // the voucher list is not empty.
        compose.waitIdleUntil { runBlocking { repo.getMemberCoupons(member.id) }.isNotEmpty() }
        compose.onNodeWithText("结算 ¥60.00").performClick()
        compose.onNodeWithText("代金券").performClick()
        compose.waitForText("满50减5")
        compose.onNodeWithText("满50减5").performClick()
        compose.onNodeWithText("其他方式补差").performClick()
        // 60.00 minus the 5.00 voucher leaves 55.00, which the cash step below covers.
        compose.waitForText("剩余应付 ¥55.00")
        // 现金补足（现金输入弹窗带输入框，Robolectric 下不会空闲：实收经其回调交给 VM）
        compose.runOnUiThread { CashPaymentAction(vm)(55.0, 55.0, null) }
        // The success text shows the full 60.00, not just the 55.00 cash part; substring matching
        // lets surrounding text pass.
        compose.waitIdleUntil { compose.onAllNodesWithText("收款成功 ¥60.00", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The redemption must carry the 5.0 discount; exact comparison works because 5.0 is
        // represented exactly.
        compose.waitIdleUntil { onServer("coupon_redemptions").any { it.str("memberId") == member.id && it.num("discountAmount") == 5.0 } }
        // Separately, the member's coupon must be marked USED on the server.
        compose.waitIdleUntil { onServer("member_coupons").any { it.str("memberId") == member.id && it.str("status") == "USED" } }
    }

    @Test
    fun memberPageRechargeAndPointsReachTheServerAndTheList() {
        // Taken before login so the queue check below can tell tasks this test enqueued from older
        // ones.
        val start = System.currentTimeMillis()
        compose.login("123456")
        // 登录后的同步会重载本机会员列表：等它做完（功能开关最后到）再搜索
        compose.waitIdleUntil { !vm.uiState.value.featureFlags.isEmpty }
        compose.onNodeWithContentDescription("会员管理").performClick()
        // 搜索后清空关键字再搜索：回到全部会员
        compose.onNodeWithText("手机号 / 会员号").performTextInput("13800000001")
        compose.onNodeWithText("搜索").performClick()
        compose.onNodeWithText("13800000001").performTextClearance()
        // Waiting until no node shows the other member's name confirms the cleared keyword has
        // taken effect before searching again.
        compose.waitIdleUntil { compose.onAllNodesWithText("王强", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("搜索").performClick()
        // The empty search lists every member again, each shown as name, two spaces and phone.
        compose.waitForText("王强  13800000002")

        compose.onNodeWithText("手机号 / 会员号").performTextInput("13800000001")
        // useUnmergedTree reaches the button's own text node inside the merged row.
        compose.onNodeWithText("充值", useUnmergedTree = true).performClick()
        compose.onNodeWithText("充值金额").performTextInput("50")
        // Once the dialog is open two nodes carry the same label; the second one is clicked.
        compose.onAllNodesWithText("充值", useUnmergedTree = true)[1].performClick()
        // 100.00 plus the 50 recharge gives 150.00.
        compose.waitForText("余额 ¥150.00")
        compose.onNodeWithText("积分").performClick()
        compose.onNodeWithText("赠送积分").performTextInput("30")
        compose.onNodeWithText("确定").performClick()
        // 520 points plus the 30 granted gives 550.
        compose.waitIdleUntil { compose.onAllNodesWithText("积分 550", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // Recharge record, new totals and a points record are each awaited on their own.
        compose.waitIdleUntil { onServer("balance_records").any { it.str("memberId") == "m1" && it.str("type") == "RECHARGE" && it.num("amount") == 50.0 } }
        compose.waitIdleUntil { serverM1().num("balance") == 150.0 && serverM1().num("points") == 550.0 }
        compose.waitIdleUntil { onServer("points_records").any { it.str("memberId") == "m1" } }
        // 积分流水只上传一次：本测试入队的上传任务都传完（不再有待传、在传的）之后，服务器上仍只有一条
        val queue = EnhancedSyncManager::class.java.getDeclaredField("pendingQueue").run { isAccessible = true; get(EnhancedSyncManager.getInstance(app)) as Map<*, *> }
        // Only tasks created since start count, so tasks from earlier work cannot keep it waiting;
        // done means none is PENDING or SYNCING.
        compose.waitIdleUntil { queue.values.filterIsInstance<EnhancedSyncManager.SyncTask>().none { it.createdAt >= start && it.status in listOf(SyncTaskStatus.PENDING, SyncTaskStatus.SYNCING) } }
        // Exactly one record: an upload sent twice would show as two points records for m1.
        assertEquals(1, onServer("points_records").count { it.str("memberId") == "m1" })
    }

    @Test
    fun memberDeletedOnTheMemberPageLeavesTheServer() {
        compose.login("123456")
        compose.waitIdleUntil { !vm.uiState.value.featureFlags.isEmpty }
        compose.onNodeWithContentDescription("会员管理").performClick()
        compose.onNodeWithText("手机号 / 会员号").performTextInput("13800000002")
        compose.onNodeWithText("搜索").performClick()
        // The list must be exactly m2, so the first delete button belongs to m2.
        compose.waitIdleUntil { vm.uiState.value.members.map { it.id } == listOf("m2") }
        compose.onNodeWithText("删除").performClick()
        // onLast takes the last node with that text, the confirmation opened by the first tap.
        compose.onAllNodesWithText("删除").onLast().performClick()
        compose.waitIdleUntil { onServer("members").none { it.str("id") == "m2" } }
    }

    @Test
    fun sellingTwoColasLowersTheirStockWithALogRow() {
        loginAndSell("p4", 2)
        // Read right after adding to the cart; no member or rounding step comes in between.
        val due = vm.uiState.value.finalAmount
        // Exact cash, zero change.
        compose.runOnUiThread { vm.submitPayment(PaymentMethod.CASH, due, 0.0, null) }
        compose.waitIdleUntil { compose.onAllNodesWithText("收款成功 ¥%.2f".format(due), substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithContentDescription("库存管理").performClick()
        compose.onNodeWithText("库存记录", substring = true).performClick()
        // A balance of 198 after selling two means the stock stood at 200.
        compose.waitForText("结存 198")
        // The first log row must record the sale's -2.
        assertEquals(-2, vm.inventoryLogs.value.first().delta)
        // The locally stored product agrees with the log.
        assertEquals(198, runBlocking { repo.getProducts() }.single { it.id == "p4" }.stock)
        // 上传的订单在服务器上同样扣减库存
        compose.waitIdleUntil { onServer("products").single { it.str("id") == "p4" }.num("stock") == 198.0 }
    }
}
