/*
 * Shows the gap between sales and net receipts as a single equation line, then a fixed note on
 * where that gap can come from. Spacers separate the equation, the note and whatever follows.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 营业额−实收=差额 + 原因说明。
 * 差额只可能来自两处：有明细的优惠/抹零、退款；无明细已按实收计入，不再造成差异。
 * 数据由外层预计算后传入。
 */
@Composable
internal fun LazyItemScope.RepReconDiffCard(
    salesRow: Double,
    netRow: Double,
    diff: Double,
) {
    // diff is printed as passed in and is not recomputed from salesRow and netRow.
    Text(
        "营业额 ¥${formatMoney(salesRow)}   −   实收金额 ¥${formatMoney(netRow)}   ＝   差额 ¥${formatMoney(diff)}",
        fontSize = 13.sp, fontWeight = FontWeight.Bold, color = PosColor.ink800
    )
    Spacer(Modifier.height(6.dp))
    Text(
        "差额只可能来自两处：①有明细订单的优惠/抹零 ②退款。（无明细订单已按实收计入营业额，不再造成差异）",
        fontSize = 11.sp, color = PosColor.ink500
    )
    // The larger trailing spacer sets this block off from the next item in the list.
    Spacer(Modifier.height(10.dp))
}
