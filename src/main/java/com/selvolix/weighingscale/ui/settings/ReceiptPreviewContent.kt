/*
 * Renders a scrollable mock receipt from settings held in Compose state objects that the caller
 * owns and shares. Because invoke reads each state's value during composition, any edit to those
 * states recomposes the preview. Text settings add their line only when non-blank, and Boolean
 * flags switch fixed sample lines on or off. The item lines and the total always appear. The class
 * is used by calling an instance like a composable function from inside another composable.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor
import kotlin.collections.listOfNotNull

/**
 * 小票预览内容：根据当前配置动态渲染一份模拟小票。
 */
class ReceiptPreviewContent(
    private val headerText: MutableState<String>,
    private val fontSize: MutableIntState,
    private val storeAddress: MutableState<String>,
    private val storePhone: MutableState<String>,
    private val greetingText: MutableState<String>,
    private val showOrderNo: MutableState<Boolean>,
    private val showDateTime: MutableState<Boolean>,
    private val showCashier: MutableState<Boolean>,
    private val showRegister: MutableState<Boolean>,
    private val showMemberInfo: MutableState<Boolean>,
    private val showMemberPoints: MutableState<Boolean>,
    private val showQrCode: MutableState<Boolean>,
    private val footerText: MutableState<String>,
) {
    /**
     * The operator form lets a holder built from the shared states be drawn by writing preview()
     * inside composable code.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A blank header, including one of only spaces, leaves no line at all rather than an
            // empty bold line.
            if (headerText.value.isNotBlank()) {
                // The header size grows two sp per configured step from a base of 14. For example,
                // a setting of 0 gives 14 sp and a setting of 3 gives 20 sp.
                Text(
                    headerText.value,
                    fontSize = (fontSize.intValue * 2 + 14).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }

            if (storeAddress.value.isNotBlank() || storePhone.value.isNotBlank()) {
                // ifBlank turns a blank part into null and listOfNotNull drops it, so the
                // two-space separator appears only when both parts are set. For example, a phone
                // with no address prints the phone alone.
                val info = listOfNotNull(
                    storeAddress.value.ifBlank { null },
                    storePhone.value.ifBlank { null },
                ).joinToString("  ")
                Text(
                    info,
                    fontSize = 9.sp,
                    color = PosColor.ink500,
                    textAlign = TextAlign.Center,
                )
            }

            // This rule always separates the store block from what follows, even when every header
            // line is hidden.
            HorizontalDivider(thickness = 0.5.dp, color = PosColor.line300)

            if (greetingText.value.isNotBlank()) {
                Text(
                    greetingText.value,
                    fontSize = 10.sp,
                    color = PosColor.ink500,
                    textAlign = TextAlign.Center,
                )
            }

            // All the optional order and member detail lines share this smaller size and the
            // ink600 colour.
            val fontSmall = 9.sp
            if (showOrderNo.value) {
                Text("单号: PREV20260506001", fontSize = fontSmall, color = PosColor.ink600)
            }
            if (showDateTime.value) {
                Text("时间: 2026-05-06 18:30", fontSize = fontSmall, color = PosColor.ink600)
            }
            if (showCashier.value) {
                Text("收银员: 张三", fontSize = fontSmall, color = PosColor.ink600)
            }
            if (showRegister.value) {
                Text("收银台: 01", fontSize = fontSmall, color = PosColor.ink600)
            }

            // This divider is drawn even when all four detail flags are off, which leaves it
            // directly below the first rule.
            HorizontalDivider(thickness = 0.5.dp, color = PosColor.line300)

            // Item lines fill the width so that they start at the left edge instead of following
            // the column's centring.
            Text("苹果  ×1  ¥12.80", fontSize = 10.sp, modifier = Modifier.fillMaxWidth())
            Text("牛奶  ×2  ¥7.00", fontSize = 10.sp, modifier = Modifier.fillMaxWidth())
            HorizontalDivider(thickness = 0.5.dp, color = PosColor.line300)
            Text("合计: ¥26.80", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())

            if (showMemberInfo.value) {
                Text("会员: 李四  (¥100.00)", fontSize = fontSmall, color = PosColor.ink600)
            }
            if (showMemberPoints.value) {
                Text("积分: +2  累计: 158", fontSize = fontSmall, color = PosColor.ink600)
            }

            if (showQrCode.value) {
                // The 4 dp top padding is applied inside the 50 dp size, so the dark surface ends
                // up 50 dp wide and 46 dp tall below a 4 dp gap.
                Surface(
                    modifier = Modifier.size(50.dp).padding(top = 4.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = PosColor.ink900,
                ) {
                    // The icon fills the padded surface and is tinted white, so the code shows
                    // light on the ink900 background.
                    QrCodeContent()
                }
            }

            if (footerText.value.isNotBlank()) {
                // The closing divider belongs to the footer block, so a blank footer leaves no
                // rule trailing at the bottom.
                HorizontalDivider(thickness = 0.5.dp, color = PosColor.line300)
                Text(
                    footerText.value,
                    fontSize = 10.sp,
                    color = PosColor.ink500,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** 小票二维码占位：深色底上的白色二维码图形 */
@Composable
internal fun QrCodeContent() = Icon(Icons.Default.QrCode2, contentDescription = null, tint = PosColor.white, modifier = Modifier.fillMaxSize())
