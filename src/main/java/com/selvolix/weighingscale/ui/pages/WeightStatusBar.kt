/*
 * Shows the scale reading in kg to three decimals, a green or amber stability label, and a
 * one-line instruction, all taken from the three parameters.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius

/**
 * 拍照识别页重量状态栏：当前重量、是否稳定，以及下一步提示
 * （拍照需空秤且稳定；选中候选后放上商品称重）。
 */
@Composable
internal fun WeightStatusBar(weight: Double, isStable: Boolean, hasSelection: Boolean) {
    Row(
        Modifier.fillMaxWidth().background(PosColor.bg100, RoundedCornerShape(PosRadius.sm)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("%.3f kg".format(weight), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text(if (isStable) "稳定" else "不稳定", color = if (isStable) PosColor.successDark else PosColor.warningDark, fontSize = 13.sp)
        // The weighted spacer pushes the instruction to the right edge.
        Spacer(Modifier.weight(1f))
        Text(
            when {
                // A chosen candidate outranks the weight check. Otherwise readings above 0.001 kg
                // count as a loaded pan, so 0.0005 still shows as empty. Stability does not change
                // this text.
                hasSelection -> "请将商品放上秤盘称重"
                weight > 0.001 -> "请先清空秤盘再拍照"
                else -> "秤盘已清空，可拍照识别"
            },
            color = PosColor.ink600, fontSize = 13.sp
        )
    }
}
