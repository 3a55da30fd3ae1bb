package com.selvolix.weighingscale.test

import android.app.Application
import android.widget.Button
import android.widget.TextView
import com.selvolix.weighingscale.R
import com.selvolix.weighingscale.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiagnosticActivitiesTest {

    @Test
    fun labelPrinterTestWithoutPrinterLogsNotConnected() {
        val activity = Robolectric.buildActivity(LabelPrinterTestActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.testTextButton).performClick()
        val text = activity.findViewById<TextView>(R.id.testLogText)
        waitFor { text.text.contains("未连接打印机") }
    }

    @Test
    fun cashDrawerPrinterTestClearsItsLog() {
        val activity = Robolectric.buildActivity(CashDrawerPrinterTestActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val log = activity.findViewById<TextView>(R.id.tvLog)
        assertTrue(log.text.contains("钱箱应连接在打印机背后的DK接口"))
        activity.findViewById<Button>(R.id.btnClearLog).performClick()
        assertEquals("", log.text.toString())
    }

    @Test
    fun debugActivityOpensFromItsLayoutAndClearsItsLog() {
        val activity = Robolectric.buildActivity(com.selvolix.weighingscale.ui.debug.DebugActivity::class.java).setup().get()
        val log = activity.findViewById<TextView>(R.id.tvLog)
        log.text = "x"
        activity.findViewById<Button>(R.id.btnClearLog).performClick()
        assertEquals("", log.text.toString())
    }
}
