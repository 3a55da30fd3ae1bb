/*
 * Lists each promotion's order count, driven net receipts and discount given, then shows the total
 * discount and its share of net receipts. Each Triple in byPromotion holds the name, a Pair of
 * order count and saved amount, and the paid amount. All values arrive precomputed, so this code
 * only lays them out and formats them.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 按活动维度（促销效果）卡；数据由外层预计算。
 */
@Composable
internal fun LazyItemScope.RepPromotionEffectCard(
        byPromotion: List<Triple<String, Pair<Int, Double>, Double>>,
        promoDisc: Double,
        net: Double,
) {
    RepCard("按活动维度（促销效果）") {
        // Rows follow the list's order, and an empty list leaves only the divider and the totals.
        byPromotion.forEach { (name, ck, paid) ->
            val (cnt, savedAmt) = ck
            Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the name column the leftover width so the discount on the right
                // keeps its size, and maxLines 1 holds long names to one line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                            text = name,
                            fontSize = 12.sp,
                            color = PosColor.ink800,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                    )
                    Text(
                            text = "$cnt 笔 · 带动实收 ¥${formatMoney(paid)}",
                            fontSize = 10.sp,
                            color = PosColor.ink500
                    )
                }
                // The saved amount gets a leading minus to read as money taken off.
                Text(
                        text = "-¥${formatMoney(savedAmt)}",
                        fontSize = 13.sp,
                        color = PosColor.warningDark,
                        fontWeight = FontWeight.Bold
                )
            }
        }
        HorizontalDivider(color = PosColor.bg100, thickness = 0.5.dp, modifier = Modifier.padding(vertical = 6.dp))
        // This total comes from promoDisc, not from summing the rows above.
        RepRow("合计让利", "-¥${formatMoney(promoDisc)}", PosColor.warningDark, bold = true)
        // Two decimals here, against one on the member card: promoDisc 3 with net 120 gives 2.50%,
        // and a non-positive net shows a dash.
        RepRow(
                "让利占实收比",
                if (net > 0)
                        String.format("%.2f%%", promoDisc / net * 100)
                else "—",
        )
    }
}
