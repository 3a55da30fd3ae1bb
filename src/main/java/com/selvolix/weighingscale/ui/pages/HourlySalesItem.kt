/*
 * Wraps today's per-hour sales in a titled panel and draws them as a bar chart, with each hour
 * turned into a two-digit label.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.ui.components.PosBarChart
import com.selvolix.weighingscale.ui.components.PosHudPanel

/** 今日分时销售额 LazyColumn item */

data class HourlySalesItem(val hourlySales: List<Pair<Int, Double>>) {
    @Composable
    fun LazyItemScope.invoke() {
        PosHudPanel(
            title = "今日销售额 · 按小时",
            subtitle = "柱高=该小时营业额，峰值已标注（元）",
        ) {
            // Hour labels are zero-padded to two digits
            val items = hourlySales.map { (h, sales) -> "%02d".format(h) to sales }
            // Bar values print with no decimals, so 1234.56 shows as 1235.
            PosBarChart(items, height = 130.dp, labelEvery = 3, valueText = { value -> "%.0f".format(value) })
        }
    }
}
