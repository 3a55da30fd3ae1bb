/*
 * Drives Compose pages and dialogs through their text and click semantics on a 1280x800 dp screen,
 * with each page fed plain lists and lambdas. Callbacks capture what the page hands back: a
 * refunded order, parsed delivery items, an accepted delivery, a toggled product. Each test then
 * asserts on those captures or on what is displayed. withComponentActivity wraps the compose rule
 * and is shared with other test classes.
 */
package com.selvolix.weighingscale.ui.pages

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.rules.RuleChain
import com.selvolix.weighingscale.ApplySnapshotWrites
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assert
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.Product
import kotlinx.coroutines.flow.MutableSharedFlow
import com.selvolix.weighingscale.service.AppLogCollector
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** createComposeRule starts androidx.activity.ComponentActivity, which the app's manifest doesn't list: register it first. */
internal fun withComponentActivity(compose: TestRule): RuleChain = RuleChain.outerRule(ApplySnapshotWrites()).around { base, _ ->
    object : Statement() {
        // ApplySnapshotWrites is the outermost rule, and the compose rule is innermost. This step
        // runs between them, so the activity is registered before the compose rule starts it.
        override fun evaluate() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}.around(compose)

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp")
class PagesTest {
    val compose = createComposeRule()

    @get:Rule val rules: RuleChain = withComponentActivity(compose)

    @Test
    fun logViewShowsCollectedLogsAndClearsThem() {
        AppLogCollector.init(RuntimeEnvironment.getApplication())
        AppLogCollector.i("Test", "称重完成")
        compose.setContent { LogViewPage(onBack = {}) }
        compose.onNodeWithText("称重完成", substring = true).assertIsDisplayed()
        compose.onAllNodes(hasClickAction())[3].performClick() // 返回、刷新、滚动开关、清空
        // onNodeWithText needs exactly one node labelled 清空 at this point.
        compose.onNodeWithText("清空").performClick()
        compose.onAllNodesWithText("称重完成", substring = true).assertCountEquals(0)
    }

    @Test
    fun orderPageShowsDetailOfPickedOrderAndRefundsIt() {
        var refunded: Order? = null
        val order = Order(orderNo = "NO123", status = OrderStatus.PAID, finalAmount = 8.0)
        compose.setContent { OrderPage(listOf(order), onRefund = { refunded = it }, onPrintReceipt = {}) }
        // useUnmergedTree matches the text node itself rather than the merged semantics of its
        // clickable row.
        compose.onNodeWithText("NO123", useUnmergedTree = true).performClick()
        // Picking the order opens a detail view titled with its order number.
        compose.onNodeWithText("订单 NO123").assertExists()
        compose.onNodeWithText("退款", useUnmergedTree = true).performClick()
        // The refund callback must get the displayed order, compared by id.
        assertEquals(order.id, refunded?.id)
    }

    @Test
    fun manualDeliveryParsesItemLinesAndPaymentMethod() {
        var items: List<Map<String, Any>>? = null
        var pay = ""
        compose.setContent {
            // onSubmit has ten parameters. Only the fifth (the parsed item list) and the tenth
            // (the payment method) are captured.
            ManualDeliveryDialog(onDismiss = {}, onSubmit = { _, _, _, _, i, _, _, _, _, p -> items = i; pay = p })
        }
        compose.onNodeWithText("收货人").performTextInput("张三")
        compose.onNodeWithText("电话").performTextInput("13800000000")
        compose.onNodeWithText("地址").performTextInput("幸福路1号")
        // Each line is "name x quantity x unit price", and the second line's name contains a
        // space.
        compose.onNodeWithText("商品（每行：名称 x 数量 x 单价）").performTextInput("苹果 x 2 x 3.5\n红富士 苹果 x 1 x 4")
        compose.onNodeWithText("提交").performClick()
        assertEquals(2, items!!.size)
        // The subtotal is 2 × 3.5 = 7.0. assertEquals compares boxed values here, so the subtotal
        // must be a Double and not the Int 7.
        assertEquals(7.0, items!![0]["subtotal"])
        // 名称带空格的一行整体保留名称
        assertEquals("红富士 苹果", items!![1]["name"])
        // The quantity must be stored as an Int; a Double 1.0 would fail this equality.
        assertEquals(1, items!![1]["quantity"])
        assertEquals(4.0, items!![1]["subtotal"])
        // No payment method is picked, so this is the default the dialog submits.
        assertEquals("online", pay)
    }

    @Test
    fun pendingDeliveryCanBeAccepted() {
        var accepted: DeliveryOrder? = null
        val d = DeliveryOrder(customerName = "李四", status = DeliveryStatus.PENDING)
        // The fourth argument is the accept callback. The others are no-ops for this test.
        compose.setContent { DeliveryPage(listOf(d), {}, { _, _ -> }, { accepted = it }, {}, {}, {}) }
        compose.onNodeWithText("接单").performClick()
        assertEquals(d.id, accepted?.id)
    }

    @Test
    fun memberRechargeAboveLimitIsRefused() {
        val recharged = mutableListOf<Pair<Member, Double>>()
        val m = Member(name = "王五", phone = "13900000000", balance = 50.0)
        // The sixth lambda is the recharge callback. It records every call, so an empty list
        // proves the recharge was refused.
        compose.setContent { MemberPage(listOf(m), {}, {}, { _, _ -> }, { _, _ -> }, { mem, amount -> recharged += mem to amount }, { _, _ -> }) }
        // Before the dialog opens, the member row holds the only 充值 node.
        compose.onNodeWithText("充值", useUnmergedTree = true).performClick()
        compose.onNodeWithText("充值金额").performTextInput("2500")
        // Index 1 is the second 充值 node, present once the dialog is open, which submits the
        // amount.
        compose.onAllNodesWithText("充值", useUnmergedTree = true)[1].performClick()
        // runOnIdle checks the toast only after Compose has processed the click.
        compose.runOnIdle { assertTrue(ShadowToast.showedToast("充值金额不能超过 ¥2000")) }
        assertEquals(0, recharged.size)
    }

    @Test
    fun productsAreFoundByPinyinInitialsAndScannedBarcodeAndToggled() {
        // A buffer of one lets tryEmit hand the barcode to the page's collector without
        // suspending.
        val scans = MutableSharedFlow<String>(extraBufferCapacity = 1)
        var toggled: Product? = null
        val pear = Product(name = "香梨", barcode = "690002")
        compose.setContent { ProductsPage(listOf(Product(name = "苹果", barcode = "690001"), pear), scans, {}, {}, {}, {}, { toggled = it }, {}) }
        // "pg" matches the initials of 苹果 but not those of 香梨, so the pear drops out of the list.
        compose.onNodeWithText("商品名称 / 条码 / 拼音首字母").performTextInput("pg")
        compose.onNodeWithText("香梨").assertDoesNotExist()
        // A scanned barcode replaces the typed filter. waitForIdle lets the collector run, after
        // which only the pear shows.
        scans.tryEmit("690002")
        compose.waitForIdle()
        compose.onNodeWithText("苹果").assertDoesNotExist()
        compose.onNodeWithText("香梨").performClick()
        // 下架 is the toggle offered in the picked product's detail. Its callback is the seventh
        // argument.
        compose.onNodeWithText("下架").performClick()
        assertEquals(pear.id, toggled?.id)
    }

    @Test
    fun aPartsWeightFieldKeepsWhatIsTyped() {
        // The list lives in snapshot state, so each onChange recomposes the column with the new
        // list.
        var parts by mutableStateOf(listOf(PartInput("前腿", 0.0, 0.0)))
        compose.setContent { Column { parts.forEachIndexed { i, p -> with(PartInputColumn(p, { parts = it }, parts, i, {})) { Content() } } } }
        val weight = compose.onNode(hasSetTextAction() and hasText("Weight"))
        // Typing "0" and then ".5" checks that the in-between value "0" is not reformatted before
        // the rest arrives.
        weight.performTextInput("0")
        weight.performTextInput(".5")
        weight.assert(hasText("0.5"))
        // The typed text must also reach the model as 0.5, exactly.
        assertEquals(0.5, parts.single().weight, 0.0)
    }
}
