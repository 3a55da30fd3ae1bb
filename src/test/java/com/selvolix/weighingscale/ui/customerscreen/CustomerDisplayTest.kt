package com.selvolix.weighingscale.ui.customerscreen

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.selvolix.weighingscale.R
import com.selvolix.weighingscale.ui.main.CustomerDisplayCartItem
import com.selvolix.weighingscale.ui.main.CustomerDisplayMode
import org.junit.Assert.assertEquals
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
        Robolectric.buildService(CustomerDisplayService::class.java).create()
        val screen = Robolectric.buildActivity(CustomerDisplayActivity::class.java).setup().get()
        val cart = Gson().toJson(listOf(CustomerDisplayCartItem("苹果", 8.0, 1, 0.5, 4.0, isWeighted = true)))
        app.sendBroadcast(Intent(CustomerDisplayService.ACTION_UPDATE_DISPLAY).putExtra(CustomerDisplayService.EXTRA_PRODUCT_NAME, "苹果")
            .putExtra(CustomerDisplayService.EXTRA_PRICE, 8.0).putExtra(CustomerDisplayService.EXTRA_WEIGHT, 0.5)
            .putExtra(CustomerDisplayService.EXTRA_TOTAL_AMOUNT, 4.0).putExtra("cart_items_json", cart))
        ShadowLooper.idleMainLooper()
        assertEquals(CustomerDisplayMode.WEIGHING, CustomerDisplayService.getCurrentDisplayData()!!.displayMode)
        assertEquals("苹果", screen.findViewById<TextView>(R.id.text_product_name).text.toString())

        // 结算广播不带购物车：模式转为完成，购物车保留
        app.sendBroadcast(Intent(CustomerDisplayService.ACTION_UPDATE_DISPLAY).putExtra(CustomerDisplayService.EXTRA_IS_SETTLED, true)
            .putExtra(CustomerDisplayService.EXTRA_CHANGE_AMOUNT, 6.0))
        ShadowLooper.idleMainLooper()
        val data = CustomerDisplayService.getCurrentDisplayData()!!
        assertEquals(CustomerDisplayMode.COMPLETE, data.displayMode)
        assertEquals(listOf("苹果"), data.cartItems.map { it.name })
        assertEquals("找零 ¥6.00", screen.findViewById<TextView>(R.id.text_change_amount).text.toString())
    }

    @Test
    fun autoTestFindsSecondDisplayAndLaunchesCustomerScreen() {
        ShadowDisplayManager.addDisplay("w800dp-h480dp")
        val activity = Robolectric.buildActivity(CustomerDisplayDebugActivity::class.java).setup().get()
        // 启动时的显示器列表刷新先完成，免得它在自动测试之后覆盖日志
        waitUntil { activity.textViewDisplays.text.contains("Display ID: 1") }
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, "3. 运行自动测试", View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        waitUntil { activity.textViewDisplays.text.contains("测试完成") }
        val log = activity.textViewDisplays.text.toString()
        assertTrue(log, log.contains("✓ 找到副屏 ID: 1") && log.contains("=== 测试完成 ==="))
        assertEquals(CustomerDisplayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }
}
