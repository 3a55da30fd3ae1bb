package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius

/** 选中标签的强调色 */
internal val BrandRed = PosColor.danger

// 金额保留两位小数
internal fun formatMoney(v: Double): String = "%.2f".format(v)

@JvmName("formatMoneyExt")
internal fun Double.formatMoney(): String = formatMoney(this)

// 趋势表数值：指标 1 为订单数（整数），其余为金额
internal fun formatValue(metric: Int, v: Double): String = if (metric == 1) "%.0f".format(v) else "¥${formatMoney(v)}"

/** 报表卡片：标题 + 若干行 */
@Composable
internal fun RepCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(PosRadius.md),
        colors = CardDefaults.cardColors(containerColor = PosColor.white)
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = PosColor.ink900)
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}

/** 报表行：左标签，右数值 */
@Composable
internal fun RepRow(label: String, value: String, color: Color = PosColor.ink800, bold: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, fontSize = 13.sp, color = PosColor.ink600)
        Text(value, fontSize = 13.sp, color = color, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}

/** 指标卡：图标 + 标题 + 数值 + 提示（可点开详情） */
@Composable
internal fun MetricCard(
    title: String,
    value: String,
    hint: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
    onHintClick: (() -> Unit)? = null
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(PosRadius.md),
        colors = CardDefaults.cardColors(containerColor = PosColor.white)
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(6.dp))
                Text(title, fontSize = 12.sp, color = PosColor.ink500)
            }
            Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = color)
            Text(
                hint,
                fontSize = 11.sp,
                color = if (onHintClick != null) PosColor.brand else PosColor.ink500,
                modifier = if (onHintClick != null) Modifier.clickable(onClick = onHintClick) else Modifier
            )
        }
    }
}

// 营业额口径：有明细按商品小计，无明细按实收
internal fun grossOf(o: Order): Double = if (o.items.isEmpty()) o.finalAmount else o.subtotal

/** 营业差额核对的各行：营业额、优惠、抹零、退款、实收 */
internal fun buildRecon(paid: List<Order>, refunded: List<Order>): List<ReconRow> {
    val sales = paid.sumOf { grossOf(it) }
    val disc = paid.filter { it.items.isNotEmpty() }.sumOf { it.discountAmount }
    val rounding = paid.filter { it.items.isNotEmpty() }.sumOf { it.roundingAmount }
    val refund = refunded.sumOf { it.finalAmount }
    return listOf(
        ReconRow("营业额", paid.size, sales),
        ReconRow("优惠让利", paid.count { it.discountAmount > 0 }, disc, "整单/促销/会员/优惠券"),
        ReconRow("抹零", paid.count { it.roundingAmount > 0 }, rounding),
        ReconRow("退款", refunded.size, refund),
        ReconRow("实收金额", null, sales - disc - rounding - refund)
    )
}

/** 营业差额核对弹窗 */
@Composable
internal fun ReconDialog(
    title: String,
    rows: List<ReconRow>,
    missingOrders: List<Order>,
    refunded: List<Order>,
    onDismiss: () -> Unit
) {
    val sales = rows.first().amount
    val net = rows.last().amount
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                item { RepReconDiffCard(sales, net, sales - net) }
                items(rows) { r ->
                    RepRow(
                        r.label + (r.count?.let { " ($it 笔)" } ?: "") + (if (r.hint.isNotEmpty()) " · ${r.hint}" else ""),
                        "¥${formatMoney(r.amount)}"
                    )
                }
                item {
                    HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    Text("无明细订单 ${missingOrders.size} 笔，退款订单 ${refunded.size} 笔", fontSize = 11.sp, color = PosColor.ink500)
                }
            }
        }
    )
}

/** 毛利润明细弹窗：逐单销售额、成本、毛利 */
@Composable
internal fun ProfitDetailDialog(title: String, orders: List<Order>, onDismiss: () -> Unit) {
    val rows = orders.map { o ->
        OrderProfitRow(
            orderNo = o.orderNo,
            createdAt = o.createdAt,
            sales = o.finalAmount,
            profit = o.finalAmount - o.items.sumOf { it.totalCost },
            itemCount = o.items.size,
            costMissing = o.items.count { it.cost <= 0.0 }
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                items(rows) { r ->
                    RepRow(
                        "${r.orderNo} · ${r.itemCount} 件" + if (r.costMissing > 0) " ⚠ 成本未设置 ${r.costMissing}" else "",
                        "¥${formatMoney(r.profit)} (${"%.1f".format(r.rate)}%)",
                        if (r.profit >= 0) PosColor.success else PosColor.danger
                    )
                }
            }
        }
    )
}

/** 热销商品排行 */
@Composable
internal fun SalesStatsTopProducts(topProducts: List<ProductSale>) {
    Column(Modifier.padding(12.dp)) {
        Text("热销商品 Top${topProducts.size}", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = PosColor.ink900)
        topProducts.forEachIndexed { i, p ->
            RepRow("${i + 1}. ${p.name} × ${"%.2f".format(p.quantity)}", "¥${formatMoney(p.amount)} · 毛利 ¥${formatMoney(p.profit)}")
        }
    }
}
