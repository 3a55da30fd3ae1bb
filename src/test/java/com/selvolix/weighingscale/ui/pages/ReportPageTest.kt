package com.selvolix.weighingscale.ui.pages

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderItem
import com.selvolix.weighingscale.data.model.OrderStatus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportPageTest {
    val compose = createComposeRule()

    // createComposeRule starts androidx.activity.ComponentActivity, which the app's manifest doesn't list.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun todaysPaidOrderShowsAsSalesAndNetAmount() {
        compose.setContent { ReportPage(listOf(Order(status = OrderStatus.PAID, finalAmount = 12.0))) }
        compose.onNodeWithText("营业额").assertIsDisplayed()
        compose.onAllNodesWithText("¥12.00").assertCountEquals(4) // 营业额、实收、客单价、毛利润
    }

    @Test
    fun reconNetIsSalesLessDiscountRoundingAndRefunds() {
        val item = OrderItem(productId = "p", productName = "苹果", productBarcode = "", quantity = 1, price = 100.0)
        val paid = Order(status = OrderStatus.PAID, items = listOf(item), subtotal = 100.0, discountAmount = 10.0, roundingAmount = 0.5, finalAmount = 89.5)
        val refunded = Order(status = OrderStatus.REFUNDED, finalAmount = 20.0)
        val rows = buildRecon(listOf(paid), listOf(refunded))
        assertEquals(100.0, rows.first().amount, 0.001)
        assertEquals(69.5, rows.last().amount, 0.001)
    }
}
