/*
 * Checks TemplateManagementDialog's two tabs. Pressing 编辑 on the receipt tab hands that receipt
 * template to its edit callback. After switching to the label tab, pressing 切换方向 hands the label
 * template to its flip callback.
 */
package com.selvolix.weighingscale.ui.settings

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import com.selvolix.weighingscale.ui.pages.withComponentActivity
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp")
class TemplateManagementTest {
    val compose = createComposeRule()

    @get:Rule val rules: RuleChain = withComponentActivity(compose)

    @Test
    fun receiptTabEditsAndLabelTabFlipsDirectionOfTheTappedTemplate() {
        val r = ReceiptTemplate(name = "门店小票")
        val l = LabelTemplate(name = "标准价签")
        var edited: ReceiptTemplate? = null
        var flipped: LabelTemplate? = null
        // Argument 5 is the receipt edit callback and argument 11 the label flip callback. The
        // others are no-ops.
        compose.setContent { TemplateManagementDialog(listOf(r), r, {}, {}, { edited = it }, {}, listOf(l), l, {}, {}, { flipped = it }, {}, {}, {}, {}, {}) }
        // Before switching tabs, only the receipt tab's 编辑 is present.
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("标签模板").performClick()
        compose.onNodeWithText("切换方向").performClick()
        // Both templates must arrive unchanged, compared with equals.
        assertEquals(r, edited)
        assertEquals(l, flipped)
    }
}
