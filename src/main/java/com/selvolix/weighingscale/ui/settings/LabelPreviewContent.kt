/*
 * Draws a small sample label whose rows appear or vanish according to nine visibility flags, with
 * fixed sample text in each row. It reads the same MutableState holders the settings editor
 * writes, so flipping a flag or changing the price size recomposes the preview at once. Only the
 * price row's size is adjustable; every other row has a fixed font size.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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

// ---- 标签预览区 ----

@Composable
fun LabelPreviewContent(
    showProductName: MutableState<Boolean>,
    showPrice: MutableState<Boolean>,
    priceFontSize: MutableIntState,
    showMemberPrice: MutableState<Boolean>,
    showUnit: MutableState<Boolean>,
    showWeight: MutableState<Boolean>,
    showBarcode: MutableState<Boolean>,
    showProductionDate: MutableState<Boolean>,
    showExpiryDate: MutableState<Boolean>,
) {
    // SpaceEvenly shares the leftover height among the rows that are shown, so hiding fields
    // spreads the remaining ones further apart rather than leaving gaps.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(6.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showProductName.value) {
            // maxLines = 1 keeps a long product name on one line so it cannot push the rows below
            // it down.
            Text("示例商品", fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1)
        }
        if (showPrice.value) {
            // The font grows by 3 sp per step of priceFontSize, so value 0 gives 10 sp, 2 gives 16
            // sp and 4 gives 22 sp; no clamping happens here.
            Text("¥ 12.80", color = PosColor.dangerDark, fontSize = (10 + priceFontSize.value * 3).sp, fontWeight = FontWeight.Bold)
        }
        if (showMemberPrice.value) {
            Text("会员 ¥10.80", color = PosColor.warning, fontSize = 9.sp)
        }
        if (showUnit.value) {
            Text("单位: 500g", color = PosColor.ink500, fontSize = 8.sp)
        }
        if (showWeight.value) {
            Text("重量: 0.500kg", color = PosColor.ink500, fontSize = 8.sp)
        }
        // The barcode is drawn as a solid dark rounded bar, 90% of the width and 14 dp tall, with
        // no stripes inside it.
        if (showBarcode.value) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .height(14.dp),
                shape = RoundedCornerShape(2.dp),
                color = PosColor.ink900,
            ) {
                // 模拟条码线条
            }
        }
        // Both date rows show fixed sample text and are not computed from the current day.
        if (showProductionDate.value) {
            Text("生产: 2026-05-06", color = PosColor.ink500, fontSize = 7.sp)
        }
        if (showExpiryDate.value) {
            Text("保质至: 2026-06-06", color = PosColor.ink500, fontSize = 7.sp)
        }
    }
}
