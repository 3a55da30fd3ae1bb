/*
 * Robolectric tests for the customer-facing display. CustomerDisplayTest sends update broadcasts
 * to a CustomerDisplayService and a CustomerDisplayActivity built by hand, then reads both the
 * service's current display data and the screen's views. It also drives the debug activity's
 * automatic test against a second display added through ShadowDisplayManager.
 * CustomerScreenDuringPaymentTest runs the cashier MainActivity against a local server on a second
 * display. It takes the service and activity intents that MainActivity recorded and builds them,
 * adds goods and a member, and starts an Alipay QR payment. It then checks that the customer
 * activity and the service's Presentation both show the same cart row, total, store name, payment
 * type and a QR image that decodes to the view model's QR content.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selvolix.weighingscale.MainActivity
import com.selvolix.weighingscale.settle
import com.selvolix.weighingscale.POS_SCREEN
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.repository.OfflineRepository
import com.selvolix.weighingscale.login
import com.selvolix.weighingscale.server.StandInServer
import com.selvolix.weighingscale.ui.main.addToCart
import com.selvolix.weighingscale.ui.main.searchMember
import com.selvolix.weighingscale.waitFor
import com.selvolix.weighingscale.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import com.selvolix.weighingscale.ApplySnapshotWrites
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.selvolix.weighingscale.R
import com.selvolix.weighingscale.ui.main.CustomerDisplayCartItem
import com.selvolix.weighingscale.ui.main.CustomerDisplayMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomerDisplayTest {

    @Test
    fun updateBroadcastReachesServiceAndCustomerScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The service is created before any broadcast is sent, so the display data read through
        // getCurrentDisplayData exists when the first update arrives.
        Robolectric.buildService(CustomerDisplayService::class.java).create()
        val screen = Robolectric.buildActivity(CustomerDisplayActivity::class.java).setup().get()
        // 商品名里的 % 原样显示，不当作格式串
        val cart = Gson().toJson(listOf(CustomerDisplayCartItem("苹果", 8.0, 1, 0.5, 4.0, isWeighted = true), CustomerDisplayCartItem("100%橙汁", 10.0, 1, 0.0, 10.0)))
        // A broadcast carrying one product with price, weight and total is expected to put the
        // display into WEIGHING mode.
        app.sendBroadcast(Intent(CustomerDisplayService.ACTION_UPDATE_DISPLAY).putExtra(CustomerDisplayService.EXTRA_PRODUCT_NAME, "苹果")
            .putExtra(CustomerDisplayService.EXTRA_PRICE, 8.0).putExtra(CustomerDisplayService.EXTRA_WEIGHT, 0.5)
            .putExtra(CustomerDisplayService.EXTRA_TOTAL_AMOUNT, 4.0).putExtra("cart_items_json", cart))
        // Delivers the queued broadcast and any UI update it posts before the assertions.
        ShadowLooper.idleMainLooper()
        assertEquals(CustomerDisplayMode.WEIGHING, CustomerDisplayService.getCurrentDisplayData()!!.displayMode)
        assertEquals("苹果", screen.findViewById<TextView>(R.id.text_product_name).text.toString())
        // A weighed line shows its weight to three decimals with kg, so 0.5 becomes "0.500kg". A
        // counted line shows ×quantity. Amounts show two decimals, for example 10.0 becomes
        // "¥10.00". Rows are read from cartListContainer in child order.
        assertEquals(listOf("苹果  0.500kg  ¥4.00", "100%橙汁  ×1  ¥10.00"), screen.cartListContainer!!.let { rows -> (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() } })

        // 结算广播不带购物车：模式转为完成，购物车保留
        app.sendBroadcast(Intent(CustomerDisplayService.ACTION_UPDATE_DISPLAY).putExtra(CustomerDisplayService.EXTRA_IS_SETTLED, true)
            .putExtra(CustomerDisplayService.EXTRA_CHANGE_AMOUNT, 6.0))
        ShadowLooper.idleMainLooper()
        val data = CustomerDisplayService.getCurrentDisplayData()!!
        assertEquals(CustomerDisplayMode.COMPLETE, data.displayMode)
        assertEquals(listOf("苹果", "100%橙汁"), data.cartItems.map { it.name })
        // The change of 6.0 from the settle broadcast is rendered as "找零 ¥6.00" on the screen.
        assertEquals("找零 ¥6.00", screen.findViewById<TextView>(R.id.text_change_amount).text.toString())
    }

    @Test
    fun autoTestFindsSecondDisplayAndLaunchesCustomerScreen() {
        // Adds an 800×480 dp display, which the display list then reports as Display ID 1.
        ShadowDisplayManager.addDisplay("w800dp-h480dp")
        val activity = Robolectric.buildActivity(CustomerDisplayDebugActivity::class.java).setup().get()
        // 启动时的显示器列表刷新先完成，免得它在自动测试之后覆盖日志
        waitFor { activity.textViewDisplays.text.contains("Display ID: 1") }
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, "3. 运行自动测试", View.FIND_VIEWS_WITH_TEXT)
        // The auto-test button is found by its label text; single() fails if zero views match or
        // more than one does.
        found.single().performClick()
        waitFor { activity.textViewDisplays.text.contains("测试完成") }
        val log = activity.textViewDisplays.text.toString()
        // The whole log is passed as the failure message, so a failing run prints every step the
        // auto test wrote.
        assertTrue(log, log.contains("✓ 找到副屏 ID: 1") && log.contains("=== 测试完成 ==="))
        // The auto test must have started CustomerDisplayActivity, which is checked through the
        // class name of the next intent Robolectric recorded.
        assertEquals(CustomerDisplayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

/** 接了副屏的收银机：出示收款码付款时，MainActivity 的 Presentation 与副屏上的客显 Activity 都显示购物车、合计、分店名与收款码。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = POS_SCREEN)
class CustomerScreenDuringPaymentTest {
    /**
     * Each test instance owns one server; it is started inside the setup rule and stopped in its
     * after().
     */
    private val server = StandInServer()
    @get:Rule(order = 0) val snapshotWrites = ApplySnapshotWrites()
    /**
     * Before MainActivity launches, this rule adds the second display and grants the overlay
     * permission. It points NetworkClient at the server's port, where start(0) lets the system
     * pick a free port, and saves settings with both printers off.
     */
    @get:Rule(order = 0) val setup = object : ExternalResource() {
        override fun before() {
            ShadowDisplayManager.addDisplay("w800dp-h480dp")
            ShadowSettings.setCanDrawOverlays(true)
            val ctx = ApplicationProvider.getApplicationContext<Application>()
            NetworkClient.getInstance(ctx).baseUrl = "http://127.0.0.1:${server.start(0)}"
            runBlocking { OfflineRepository.getInstance(ctx).saveSettings(CashierSettings(receiptPrinterEnabled = false, labelPrinterEnabled = false)) }
        }
        override fun after() = server.stop()
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()


    @Test
    fun qrPaymentShowsCartTotalBranchAndQrOnTheSecondScreen() {
        compose.login("123456")
        compose.waitForText("请选择商品")
        // 系统按 MainActivity 的请求起客显服务、在副屏上起客显 Activity；回到前台时 MainActivity 在副屏上显示 Presentation
        val app = compose.activity.application
        // Robolectric does not run started services on its own, so the service is created from the
        // intent MainActivity recorded.
        Robolectric.buildService(CustomerDisplayService::class.java, shadowOf(app).nextStartedService).create()
        // The customer screen is likewise built from the activity intent MainActivity started.
        val screen = Robolectric.buildActivity(CustomerDisplayActivity::class.java, shadowOf(compose.activity).nextStartedActivity).setup().get()
        // Cycling through STARTED back to RESUMED runs MainActivity's resume path again now that
        // the service exists.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.settle { CustomerDisplayService.presentation != null }
        // Advances the main looper clock by one second, running delayed tasks that fall inside it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Two items at 10.0 give the 20.0 total checked below.
        compose.runOnUiThread { compose.activity.viewModel.addToCart(Product(name = "矿泉水", price = 10.0), quantity = 2) }
        // 普通会员不打折：合计不变，客显也换上会员
        runBlocking { OfflineRepository.getInstance(app).saveMember(Member(id = "m7", name = "王芳", phone = "13900000007")) }
        compose.runOnUiThread { compose.activity.viewModel.searchMember("13900000007") }
        // The member is found by phone through the view model, and the test waits until the
        // display data carries the member's name.
        compose.settle { CustomerDisplayService.getCurrentDisplayData()?.memberName == "王芳" }
        // 收银机暂停后回到前台：副屏仍是购物车与合计，不回欢迎页
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After a second pause and resume, the display must not fall back to WELCOME, and its
        // total must still be 20.0 within 0.001.
        CustomerDisplayService.getCurrentDisplayData()!!.let { assertNotEquals(CustomerDisplayMode.WELCOME, it.displayMode); assertEquals(20.0, it.totalAmount, 0.001) }
        // Checkout is reached through the button labelled with the 20.00 total, then the
        // WeChat/Alipay choice, then Alipay's show-payment-code option.
        compose.onNodeWithText("结算 ¥20.00").performClick()
        compose.onNodeWithText("微信支付宝").performClick()
        compose.onNodeWithText("支付宝出示收款码").performClick()
        // A lambda, so every call reads the QR content currently in the view model's state.
        val qr = { compose.activity.viewModel.uiState.value.qrPayState.qrContent }
        // Waits until the display data holds a non-empty QR code equal to the view model's.
        compose.settle { CustomerDisplayService.getCurrentDisplayData()?.paymentQrCode?.let { it.isNotEmpty() && it == qr() } == true }

        // The same checks run on the customer activity's window and on the Presentation's window.
        for (root in listOf(screen.window.decorView, CustomerDisplayService.presentation!!.window!!.decorView)) {
            val row = root.findViewWithText("矿泉水  ×2  ¥20.00")
            assertEquals(app.getColor(R.color.customer_text), row.currentTextColor)
            assertEquals("¥20.00", root.findViewById<TextView>(R.id.text_total_amount).text.toString())
            assertEquals("鲜丰生鲜·中山路店", root.findViewById<TextView>(R.id.text_store_name).text.toString())
            // The single-product name field is hidden in this mode.
            assertEquals(View.GONE, root.findViewById<TextView>(R.id.text_product_name).visibility)
            assertEquals("支付宝", root.findViewById<TextView>(R.id.text_payment_type).text.toString())
            val bitmap = (root.findViewById<ImageView>(R.id.image_payment_qr).drawable as BitmapDrawable).bitmap
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            // The bitmap's ARGB pixels are copied out and decoded with ZXing through
            // RGBLuminanceSource, HybridBinarizer and QRCodeReader. This proves the image encodes
            // the payload, not just that an image is shown.
            val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
            assertEquals(qr(), decoded.text)
        }
    }

    /**
     * findViewsWithText collects views whose text contains the string, ignoring case. The filter
     * keeps TextViews whose text matches exactly, and single() then demands exactly one.
     */
    private fun View.findViewWithText(text: String): TextView =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.filterIsInstance<TextView>().single { it.text.toString() == text }
}
