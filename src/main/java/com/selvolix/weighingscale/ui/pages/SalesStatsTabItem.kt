/*
 * Renders the sales statistics item as three rows of metric cards: sales and net received, order
 * count and average order amount, and profit and profit rate. The caller computes the figures, and
 * this code only compares them with yesterday's values. Two remembered flags open dialogs. The
 * sales and net-received hints open a reconciliation dialog, which narrows the paid and refunded
 * orders to the selected period. The profit hints open a profit detail dialog over filteredOrders.
 * timeRange.intValue picks both the refund filter and the timeOptions entry used in the dialog
 * titles, so it must be a valid index into timeOptions.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.ui.theme.PosColor

import kotlin.math.abs

/**
 * 销售统计Tab（item）：指标卡片区。
 * 时段只从 timeRange 读取状态。
 */
@Composable
internal fun LazyItemScope.SalesStatsTabItem(
    filteredOrders: List<Order>,
    yesterdayOrders: List<Order>,
    yesterdaySales: Double,
    yesterdayProfit: Double,
    timeOptions: List<String>,
    timeRange: MutableIntState,

    // 用于“营业差额核对”的数据
    paid: List<Order>,
    refunded: List<Order>,

    // 关键指标（已在外层算好）
    salesAmount: Double,
    netSales: Double,
    refundAmount: Double,
    orderCount: Int,
    avgOrderAmount: Double,

    profit: Double,
    costMissingCount: Int,
    profitRate: Double
) {
    // 昨日毛利率，用于毛利率卡片的对比
    val yesterdayProfitRate = if (yesterdaySales > 0.0) yesterdayProfit / yesterdaySales * 100 else 0.0

    // An exact 0.0 shows a dash because yoy returns 0.0 when there is no usable base. Other values
    // show their magnitude to one decimal with an arrow for direction, so -12.34 becomes "较昨日
    // 12.3% ↓".
    fun yoyText(rate: Double): String {
        if (rate == 0.0) return "较昨日 —"
        val sign = if (rate > 0) "↑" else "↓"
        return "较昨日 ${"%.1f".format(abs(rate))}% $sign"
    }

    // “较昨日”的变化百分比
    fun yoy(current: Double, yesterday: Double): Double {
        // A yesterday value of zero or less gives no base to divide by, so the change is reported
        // as 0.0. Otherwise current 150 against yesterday 100 gives (150 - 100) / 100 * 100 =
        // 50.0.
        if (yesterday <= 0.0) return 0.0
        return (current - yesterday) / yesterday * 100.0
    }

    val yoySales = yoy(salesAmount, yesterdaySales)

    // Yesterday's order count comes from the size of yesterdayOrders, and both counts become
    // Double so the same percentage formula applies.
    val yoyOrder = yoy(orderCount.toDouble(), yesterdayOrders.size.toDouble())

    // 卡片排版（三行：营业额/实收、订单数/客单价、毛利润/毛利率）
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // ====== 营业差额核对弹窗 ======
        var reconVisible by remember { mutableStateOf(false) }

        if (reconVisible) {
            val titlePrefix = "营业差额核对（${timeOptions[timeRange.intValue]}）"
            // A paid order is kept only if its id appears in filteredOrders, so the paid side
            // follows whatever period filter built that list. This scans filteredOrders once for
            // each paid order.
            val paidInRange = paid.filter { p -> filteredOrders.any { d -> d.id == p.id } }
            // Refunds are filtered by their own createdAt instead of by filteredOrders. The first
            // two periods match calendar date strings, and the others use a rolling window.
            val refundedInRange = refunded.filter { r ->
                val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                    .format(java.util.Date(r.createdAt))

                // This value is true when the refund's formatted day equals the current date in
                // the same yyyy-MM-dd pattern.
                val todayStr = day == java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                    .format(java.util.Date())

                val yesterdayStr = day == java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                    .format(
                        java.util.Calendar.getInstance().apply {
                            // Subtracting one DAY_OF_YEAR from the current Calendar also rolls
                            // back across month and year boundaries.
                            add(java.util.Calendar.DAY_OF_YEAR, -1)
                        }.time
                    )

                when (timeRange.intValue) {
                    0 -> todayStr
                    1 -> yesterdayStr
                    else -> {
                        // Index 2 selects 7 days, and any index above 2 selects 30. The window
                        // runs back from the current instant rather than from midnight, so 7 days
                        // spans 604,800,000 ms.
                        val days = if (timeRange.intValue == 2) 7 else 30
                        r.createdAt >= System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L
                    }
                }
            }

            val reconStats = buildRecon(paidInRange, refundedInRange)

            // 没有明细条目的订单
            val scalePricedMissingOrders = filteredOrders.filter { o ->
                o.items.isEmpty()
            }

            // The trailing lambda clears reconVisible, which is how the dialog closes.
            ReconDialog(
                titlePrefix,
                reconStats,
                scalePricedMissingOrders,
                refundedInRange
            ) { reconVisible = false }
        }

        // ====== 营业额 / 实收 ======
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The sales and net-received hints set the same flag, so either one opens the single
            // reconciliation dialog.
            MetricCard(
                title = "营业额",
                value = "¥${formatMoney(salesAmount)}",
                hint = yoyText(yoySales),
                icon = Icons.Default.AttachMoney,
                color = PosColor.success,
                modifier = Modifier.weight(1f),
                onHintClick = { reconVisible = true }
            )
            MetricCard(
                title = "实收金额",
                value = "¥${formatMoney(netSales)}",
                hint = "退款 ¥${formatMoney(refundAmount)} · 点详情看差额",
                icon = Icons.Default.AccountBalanceWallet,
                color = PosColor.info,
                modifier = Modifier.weight(1f),
                onHintClick = { reconVisible = true }
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard(
                title = "订单数",
                value = "$orderCount 单",
                hint = yoyText(yoyOrder),
                icon = Icons.Default.Receipt,
                color = PosColor.accent,
                modifier = Modifier.weight(1f)
            )
            // The value shown is the caller's avgOrderAmount, and the hint text only labels how it
            // is meant to be derived.
            MetricCard(
                title = "客单价",
                value = "¥${formatMoney(avgOrderAmount)}",
                hint = "实收 ÷ 订单数",
                icon = Icons.Default.Person,
                color = PosColor.info,
                modifier = Modifier.weight(1f)
            )
        }

        // ====== 利润卡 ======
        var profitVisible by remember { mutableStateOf(false) }

        // profitVisible is set by the hints of both the profit and the profit-rate cards.
        if (profitVisible) {
            ProfitDetailDialog(
                "毛利润明细（${timeOptions[timeRange.intValue]}）",
                filteredOrders
            ) { profitVisible = false }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard(
                title = "毛利润",
                value = "¥${formatMoney(profit)}",
                hint = if (costMissingCount > 0) {
                    "⚠ 成本未设置 $costMissingCount 项"
                } else {
                    // The missing-cost warning takes precedence over the comparison whenever
                    // costMissingCount is above zero.
                    yoyText(yoy(profit, yesterdayProfit))
                },
                icon = Icons.Default.TrendingUp,
                color = PosColor.accent,
                modifier = Modifier.weight(1f),
                onHintClick = { profitVisible = true }
            )

            // This hint shows the difference in percentage points, not a relative change, so 25.0
            // against 20.0 gives "5.0% ↑". Equal rates show an up arrow, and sales of zero or less
            // show a dash. yesterdayProfitRate is 0.0 when yesterdaySales is zero or less.
            MetricCard(
                title = "毛利率",
                value = "${"%.1f".format(profitRate)}%",
                hint = if (salesAmount <= 0.0) "—" else {
                    "较昨日 ${"%.1f".format(abs(profitRate - yesterdayProfitRate))}% ${if (profitRate >= yesterdayProfitRate) "↑" else "↓"}"
                },
                icon = Icons.Default.Insights,
                color = PosColor.warning,
                modifier = Modifier.weight(1f),
                onHintClick = { profitVisible = true }
            )
        }
    }
}
