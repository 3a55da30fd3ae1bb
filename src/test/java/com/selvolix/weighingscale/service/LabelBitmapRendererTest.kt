/*
 * Renders a label that shows only the price and converts it to a TSPL bitmap command. Native
 * graphics mode makes the drawing produce real pixels. The test expects at least one non-zero byte
 * after the command header.
 */
package com.selvolix.weighingscale.service

import android.app.Application
import com.selvolix.weighingscale.data.model.LabelTemplate
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelBitmapRendererTest {
    /** 价签只印售价（红字）：打印用的 1 位位图里要有黑点。 */
    @Test
    fun redPriceBecomesBlackDotsInThePrintedBitmap() {
        val onlyPrice = LabelTemplate(showProductName = false, showMemberPrice = false, showUnit = false, showWeight = false,
            showBarcode = false, showProductionDate = false, showExpiryDate = false)
        val renderer = LabelBitmapRenderer()
        val cmd = renderer.toTsplBitmapCommand(renderer.render(onlyPrice, PriceLabel("", "苹果", 12.8)))
        // Only the header's length is used, to skip it; 40 is bytes per row for 320 dots, 240 the
        // rows.
        val header = "BITMAP 0,0,40,240,0,".length // 40×30 mm @203DPI = 320×240 px
        // All-zero data would mean the red price printed blank.
        assertTrue(cmd.drop(header).any { it != 0.toByte() })
    }
}
