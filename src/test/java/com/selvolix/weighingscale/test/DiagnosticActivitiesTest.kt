/*
 * Robolectric tests that drive the diagnostic screens through their views and check what each
 * screen writes to its log. DiagnosticActivitiesTest builds the label-printer test screen, the
 * cash-drawer test screen and the debug console one at a time under a plain Application, clicks
 * their buttons and reads their log TextViews. DebugConsoleTest runs the full cashier MainActivity
 * under the POS_SCREEN qualifiers and opens the console from it. It disconnects the printer there,
 * hands a cancelled result back to MainActivity, and then checks that a cash sale still reaches
 * the receipt printer held by the lastLogin rule. In that class, both order-0 rules wrap the
 * order-1 compose rule, so both are applied before MainActivity is launched.
 */
package com.selvolix.weighingscale.test

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.widget.Button
import android.widget.TextView
import com.selvolix.weighingscale.MainActivity
import com.selvolix.weighingscale.POS_SCREEN
import com.selvolix.weighingscale.R
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.lastLogin
import com.selvolix.weighingscale.login
import com.selvolix.weighingscale.ui.debug.DebugActivity
import com.selvolix.weighingscale.ui.main.addToCart
import com.selvolix.weighingscale.ui.main.submitPayment
import com.selvolix.weighingscale.waitFor
import com.selvolix.weighingscale.waitForText
import com.selvolix.weighingscale.waitLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import com.selvolix.weighingscale.ApplySnapshotWrites
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiagnosticActivitiesTest {

    @Test
    fun labelPrinterTestWithoutPrinterLogsNotConnected() {
        // setup() takes the activity through create, start and resume, so its inflated layout is
        // ready to be searched.
        val activity = Robolectric.buildActivity(LabelPrinterTestActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.testTextButton).performClick()
        val text = activity.findViewById<TextView>(R.id.testLogText)
        // With no printer configured, the log must come to contain the "printer not connected"
        // message. It is checked through waitFor rather than read once, so text written after the
        // click handler returns is still seen.
        waitFor { text.text.contains("未连接打印机") }
    }

    @Test
    fun cashDrawerPrinterTestClearsItsLog() {
        val activity = Robolectric.buildActivity(CashDrawerPrinterTestActivity::class.java).setup().get()
        // Runs the tasks queued on the main looper before the log is read, so the startup hint
        // about the drawer's DK port is already there.
        ShadowLooper.idleMainLooper()
        val log = activity.findViewById<TextView>(R.id.tvLog)
        assertTrue(log.text.contains("钱箱应连接在打印机背后的DK接口"))
        activity.findViewById<Button>(R.id.btnClearLog).performClick()
        // After the clear button, the log must be exactly the empty string, not merely lack the
        // hint.
        assertEquals("", log.text.toString())
    }

    @Test
    fun debugActivityOpensFromItsLayoutAndClearsItsLog() {
        val activity = Robolectric.buildActivity(com.selvolix.weighingscale.ui.debug.DebugActivity::class.java).setup().get()
        val log = activity.findViewById<TextView>(R.id.tvLog)
        // Seeds the log with "x" so the clear has something to remove; on an empty log the
        // assertion below would pass without the button doing anything.
        log.text = "x"
        activity.findViewById<Button>(R.id.btnClearLog).performClick()
        assertEquals("", log.text.toString())
    }
}

/** 收银页打开调试台，断开打印机后关闭：收银设备回到设置中的，现金单的小票到设置的打印机。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = POS_SCREEN)
class DebugConsoleTest {
    /**
     * Order 0 applies this rule and lastLogin before the order-1 compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val snapshotWrites = ApplySnapshotWrites()
    @get:Rule(order = 0) val setup = lastLogin(remember = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun afterTheConsoleDisconnectsThePrinterTheReceiptReachesTheSettingsPrinter() {
        compose.login("123456")
        // The product prompt shows that login has finished and the cashier screen is ready.
        compose.waitForText("请选择商品")
        compose.onNodeWithText("调试").performClick()
        // Robolectric records the started activity instead of running it, so the console's intent
        // is taken from MainActivity's shadow and built by hand below.
        val console = shadowOf(compose.activity).nextStartedActivity
        // use closes the controller once the disconnect button has been clicked, ending the
        // console as leaving it would.
        Robolectric.buildActivity(DebugActivity::class.java, console).setup().use { it.get().findViewById<Button>(R.id.btnDisconnectPrinter).performClick() }
        // Hands RESULT_CANCELED with no data back to MainActivity for the console's intent, as if
        // the console had been closed with back.
        shadowOf(compose.activity).receiveResult(console, Activity.RESULT_CANCELED, null)
        val vm = compose.activity.viewModel
        // Two items at 10.0 make a 20.0 total, paid with exactly 20.0 cash, no change and no
        // member phone. Both steps run on the UI thread.
        compose.runOnUiThread { vm.addToCart(Product(name = "矿泉水", price = 10.0), quantity = 2); vm.submitPayment(PaymentMethod.CASH, 20.0, 0.0, null) }
        // Passes once the printer object from the setup rule has counted at least one received
        // job.
        compose.waitLooperUntil { setup.receiptPrinter.received > 0 }
    }
}
