/*
 * Summarises inventory turnover in one card. Its title carries the selected day count, and each
 * row is read from a field of the summary JSON object.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import com.google.gson.JsonObject
import com.selvolix.weighingscale.ui.theme.PosColor

/** 总览卡片：商品数 / 滞销数 / 周转偏慢数 / 总货值 / 平均周转天数。 */
@Composable
internal fun LazyItemScope.SlowMovingOverviewCard(days: MutableIntState, sum: JsonObject) {
    RepCard("库存周转概览（近 ${days.intValue} 天）") {
        RepRow("在售商品", "${sum.get("productCount").asInt} 个")
        // Counts are read as Int and stock values as Double. This row and the next pair a count
        // with its value, in the same danger and warning colors as the section headers.
        RepRow("滞销（零销量）", "${sum.get("deadCount").asInt} 个 · 货值 ¥${formatMoney(sum.get("deadStockValue").asDouble)}", color = PosColor.danger)
        RepRow("周转偏慢", "${sum.get("slowCount").asInt} 个 · 货值 ¥${formatMoney(sum.get("slowStockValue").asDouble)}", color = PosColor.warning)
        RepRow("库存总货值", "¥${formatMoney(sum.get("totalStockValue").asDouble)}")
        RepRow("平均周转天数", "${sum.get("avgTurnoverDays").asInt} 天")
    }
}
