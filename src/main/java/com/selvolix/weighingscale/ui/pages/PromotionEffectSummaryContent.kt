/*
 * Summarises promotion impact: gross total, total discount, its share of gross, net received, and
 * how many paid orders had a discount.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.ui.theme.PosColor

@Composable
internal fun PromotionEffectSummaryContent(
    gross: Double,
    totalDisc: Double,
    net: Double,
    promoOrderCount: Int,
    paid: List<Order>,
) {
    RepRow("商品原价合计", "¥${formatMoney(gross)}")
    RepRow("优惠让利合计", "-¥${formatMoney(totalDisc)}", PosColor.danger, bold = true)
    // Share is totalDisc over gross as a percentage with two decimals, e.g. 12.5 off 250.0 gives
    // 5.00%; zero or negative gross shows a dash.
    val rate = if (gross > 0.0) "%.2f%%".format(totalDisc / gross * 100) else "—"
    RepRow("优惠占比", rate)
    HorizontalDivider(Modifier.padding(vertical = 6.dp), thickness = 0.5.dp, color = PosColor.bg100)
    RepRow("实际收款", "¥${formatMoney(net)}", PosColor.success, bold = true)
    // Only the size of paid is used.
    RepRow("享优惠订单", "$promoOrderCount / ${paid.size} 笔")
}
