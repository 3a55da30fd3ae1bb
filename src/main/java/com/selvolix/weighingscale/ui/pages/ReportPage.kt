/*
 * Builds the three-tab sales report from the orders and products passed in, and works out every
 * figure again on each recomposition rather than storing totals. ReportPage splits the orders into
 * paid and refunded once, then hands them by tab index to the LazyListScope builders salesStatsTab
 * plus slowMovingSection, promotionTab or shiftTab. Each builder keeps its own range chips in
 * remembered state and narrows the lists again with inRange. The shared helpers grossOf, netOf,
 * discountOf, paymentSplit and buildRecon fix the money formulas so the tabs agree. RepCard,
 * RepRow and MetricCard give the common card and row layout.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.selvolix.weighingscale.data.model.OrderStatus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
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
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ProductStatus
import androidx.compose.runtime.MutableIntState
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius

/** 选中标签的强调色 */
internal val BrandRed = PosColor.danger

// 金额保留两位小数
internal fun formatMoney(v: Double): String = "%.2f".format(v)

/**
 * The JVM name is required because this extension and the top-level formatMoney(Double) above
 * would otherwise compile to the same static method signature in this file's class.
 */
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
            // The caller's rows go after the 6dp gap in the same padded Column, so they stack
            // under the title and can use ColumnScope modifiers.
            content()
        }
    }
}

/** 报表行：左标签，右数值 */
@Composable
internal fun RepRow(label: String, value: String, color: Color = PosColor.ink800, bold: Boolean = false) {
    // SpaceBetween pins the label to the left edge and the value to the right; only the value
    // takes the caller's colour and bold flag.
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
            // The hint is brand-coloured and clickable only when onHintClick is given; otherwise
            // it is grey text with no click handling.
            Text(
                hint,
                fontSize = 11.sp,
                color = if (onHintClick != null) PosColor.brand else PosColor.ink500,
                modifier = if (onHintClick != null) Modifier.clickable(onClick = onHintClick) else Modifier
            )
        }
    }
}

/**
 * 销售报表：销售统计（指标、趋势、时段、热销）、优惠效果（促销/会员/对账）、班次交接。
 * 数据全部来自传入的本机订单。
 */
@Composable
fun ReportPage(orders: List<Order>, modifier: Modifier = Modifier, products: List<Product> = emptyList()) {
    // The tab index and the slow-moving window (default 30 days) are held with plain remember, so
    // they start over if ReportPage leaves composition.
    val tab = remember { mutableIntStateOf(0) }
    val slowDays = remember { mutableIntStateOf(30) }
    val tabs = listOf("销售统计", "优惠效果", "班次交接")
    Column(modifier.background(PosColor.bg100)) {
        TabRow(selectedTabIndex = tab.intValue, containerColor = PosColor.white) {
            tabs.forEachIndexed { i, t ->
                Tab(selected = tab.intValue == i, onClick = TabSelectLambda(i, tab), text = { TabLabelLambda(i, t, tab)() })
            }
        }
        // Filtering by status happens once per recomposition here; the tab builders only narrow
        // these lists further by time.
        val paidAll = orders.filter { it.status == OrderStatus.PAID }
        val refundedAll = orders.filter { it.status == OrderStatus.REFUNDED }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Index 0 shows sales statistics followed by the slow-moving section, 1 the promotion
            // tab, and any other value the shift tab.
            when (tab.intValue) {
                0 -> {
                    salesStatsTab(paidAll, refundedAll)
                    // slowMovingOf is called with the current slowDays value, so any change to
                    // slowDays rebuilds the dead and slow lists.
                    slowMovingSection(slowDays, slowMovingOf(products, paidAll, slowDays.intValue))
                }
                1 -> promotionTab(paidAll, refundedAll)
                else -> shiftTab(paidAll)
            }
        }
    }
}

/**
 * Returns local midnight daysAgo days back from now; a negative argument moves forward, so
 * dayStart(-1) is tomorrow's midnight, which the trend item uses as the upper bound for today.
 */
private fun dayStart(daysAgo: Int): Long = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_YEAR, -daysAgo)
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

// 时段下标：0 今日，1 昨日，2 近7天，其余 近30天
private fun inRange(o: Order, range: Int): Boolean = when (range) {
    // Today and yesterday use calendar midnights (yesterday is half-open, ending at today's
    // midnight), while ranges 2 and 3 are rolling windows from the current instant, so 近7天 at
    // 15:00 starts at 15:00 seven days earlier.
    0 -> o.createdAt >= dayStart(0)
    1 -> o.createdAt >= dayStart(1) && o.createdAt < dayStart(0)
    else -> o.createdAt >= System.currentTimeMillis() - (if (range == 2) 7 else 30) * 24L * 60L * 60L * 1000L
}

/**
 * Gross profit of one order is the amount received minus the summed item cost; an order with no
 * items counts its whole finalAmount as profit, and items with zero cost add their full price.
 */
private fun profitOf(o: Order): Double = o.finalAmount - o.items.sumOf { it.totalCost }

/**
 * Emits four list items: range chips with key figures and payment split, the seven-day trend,
 * today's hourly sales, and today's top ten products.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.salesStatsTab(paid: List<Order>, refunded: List<Order>) {
    item {
        val timeRange = remember { mutableIntStateOf(0) }
        val timeOptions = listOf("今日", "昨日", "近7天", "近30天")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                timeOptions.forEachIndexed { i, t ->
                    FilterChip(selected = timeRange.intValue == i, onClick = { timeRange.intValue = i }, label = { Text(t) })
                }
            }
            // Only the selected range is filtered here; yesterday is always filtered separately,
            // so SalesStatsTabItem can compare against it whatever range is chosen.
            val filtered = paid.filter { inRange(it, timeRange.intValue) }
            val yesterday = paid.filter { inRange(it, 1) }
            // salesAmount uses grossOf (item subtotals), while netSales and the average use
            // finalAmount, so the two differ by discounts and rounding.
            val salesAmount = filtered.sumOf { grossOf(it) }
            // Refunds are the finalAmount of refunded orders created in the same range, kept apart
            // from the paid totals.
            val refundAmount = refunded.filter { inRange(it, timeRange.intValue) }.sumOf { it.finalAmount }
            // 实收：所选时段已付订单的实收合计；退款单另计在退款额里
            val netSales = netOf(filtered)
            val profit = filtered.sumOf { profitOf(it) }
            // costMissingCount counts line items, not orders, with cost at or below zero;
            // profitRate divides profit by gross sales, e.g. profit 30 on sales 120 gives 25, and
            // both the rate and the average fall back to 0 for an empty range.
            SalesStatsTabItem(
                filteredOrders = filtered, yesterdayOrders = yesterday,
                yesterdaySales = yesterday.sumOf { grossOf(it) }, yesterdayProfit = yesterday.sumOf { profitOf(it) },
                timeOptions = timeOptions, timeRange = timeRange,
                paid = paid, refunded = refunded,
                salesAmount = salesAmount, netSales = netSales, refundAmount = refundAmount,
                orderCount = filtered.size,
                avgOrderAmount = if (filtered.isNotEmpty()) netSales / filtered.size else 0.0,
                profit = profit,
                costMissingCount = filtered.sumOf { o -> o.items.count { it.cost <= 0.0 } },
                profitRate = if (salesAmount > 0) profit / salesAmount * 100 else 0.0
            )
            // The payment split uses the same filtered orders, so it follows the range chips.
            val split = paymentSplit(filtered)
            RepCard("支付方式构成（${timeOptions[timeRange.intValue]}）") {
                // A category gets a row only when the split has an entry for its method; methods
                // with no payments in the range are left out.
                PaymentCategory.entries.forEach { c -> split[c.method]?.let { RepRow(c.label, "¥${formatMoney(it)}") } }
            }
        }
    }
    item {
        // Metric 0 sums grossOf, 1 counts orders, and any other value averages finalAmount per
        // order, giving 0 for days with no orders.
        val metric = remember { mutableStateOf(0) }
        val metricOptions = listOf("营业额", "订单数", "客单价")
        val fmt = SimpleDateFormat("MM-dd", Locale.CHINA)
        // Seven buckets run from six days ago to today, each bounded by that day's midnight and
        // the next one; for today the upper bound is dayStart(-1).
        val days = (6 downTo 0).map { d ->
            val dayOrders = paid.filter { it.createdAt >= dayStart(d) && it.createdAt < dayStart(d - 1) }
            val value = when (metric.value) {
                0 -> dayOrders.sumOf { grossOf(it) }
                1 -> dayOrders.size.toDouble()
                else -> if (dayOrders.isEmpty()) 0.0 else dayOrders.sumOf { it.finalAmount } / dayOrders.size
            }
            fmt.format(Date(dayStart(d))) to value
        }
        // Each row carries its change against the previous row as a percentage, e.g. 200 then 250
        // gives 25.0; the first day and any day after a zero value get null.
        val rows = days.mapIndexed { i, (label, v) ->
            val prev = days.getOrNull(i - 1)?.second
            Triple(label, v, if (prev != null && prev > 0) (v - prev) / prev * 100 else null)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            metricOptions.forEachIndexed { i, t ->
                FilterChip(selected = metric.value == i, onClick = { metric.value = i }, label = { Text(t) })
            }
        }
        // TrendAnalysisCardItem returns a lambda, which is invoked here with this item scope as
        // its argument.
        TrendAnalysisCardItem(rows, metricOptions, metric).invoke(this)
    }
    item {
        // The hourly chart always covers today, whatever the range chips show; each order goes
        // into the bucket for its local hour, and all 24 hours appear, filled with zero when
        // empty.
        val today = paid.filter { inRange(it, 0) }
        val hours = (0..23).map { h ->
            h to today.filter { Calendar.getInstance().apply { timeInMillis = it.createdAt }.get(Calendar.HOUR_OF_DAY) == h }
                .sumOf { grossOf(it) }
        }
        with(HourlySalesItem(hours)) { invoke() }
    }
    item {
        // Today's line items are grouped by product name, not id, so products with the same name
        // merge. Quantity adds weight when it is positive and piece count otherwise, e.g. 0.5 kg
        // and 1.2 kg give 1.7. The list is ordered by sales amount and cut to ten.
        val top = paid.filter { inRange(it, 0) }.flatMap { it.items }.groupBy { it.productName }.map { (name, items) ->
            val amount = items.sumOf { it.subtotal }
            val cost = items.sumOf { it.totalCost }
            ProductSale(amount - cost, name, items.sumOf { if (it.weight > 0) it.weight else it.quantity.toDouble() }, amount, cost, amount - cost)
        }.sortedByDescending { it.amount }.take(10)
        SalesStatsTopProductsItem(top)
    }
}

/** 滞销/周转偏慢：总览、零销量商品（按货值）与周转天数超过统计天数的商品 */
private fun androidx.compose.foundation.lazy.LazyListScope.slowMovingSection(days: MutableIntState, data: JsonObject) {
    // Reads the dead and slow arrays under the key names slowMovingOf writes; with a missing key
    // getAsJsonArray yields null and the size() calls below fail.
    val dead = data.getAsJsonArray("dead")
    val slow = data.getAsJsonArray("slow")
    item { SlowMovingDaysChips(days) }
    item { SlowMovingOverviewCard(days, data.getAsJsonObject("summary")) }
    item { SlowMovingDeadHeader(dead) }
    // One list item per array element; slowMovingOf caps both arrays at ten.
    items(dead.size()) { SlowMovingDeadItem(dead, days, it) }
    item { SlowMovingSlowHeader(slow) }
    items(slow.size()) { SlowMovingDeadItem(slow, days, it) }
}

/** 按本机商品库存与近 days 天已付订单销量算出滞销数据（货值 = 库存 × 成本） */
internal fun slowMovingOf(products: List<Product>, paid: List<Order>, days: Int): JsonObject {
    // The window start is days × 24 h back from now, computed in Long arithmetic, so large day
    // counts do not overflow Int.
    val since = System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L
    // sold maps product id to the quantity sold in the window, taking weight when it is positive
    // and piece count otherwise.
    val sold = paid.filter { it.createdAt >= since }.flatMap { it.items }
        .groupBy { it.productId }.mapValues { (_, items) -> items.sumOf { if (it.weight > 0) it.weight else it.quantity.toDouble() } }
    // Only ACTIVE products are counted, and stock value is stock × cost throughout.
    val onSale = products.filter { it.status == ProductStatus.ACTIVE }
    fun row(p: Product) = JsonObject().apply {
        addProperty("name", p.name); addProperty("stock", p.stock); addProperty("stockValue", p.stock * p.cost)
        addProperty("soldQty", sold[p.id] ?: 0.0); addProperty("price", p.price)
    }
    val stocked = onSale.filter { it.stock > 0 }
    // Dead stock means active products with stock above zero and no sales in the window, listed
    // with the highest stock value first.
    val dead = stocked.filter { (sold[it.id] ?: 0.0) <= 0.0 }.sortedByDescending { it.stock * it.cost }
    // 周转天数 = 库存 ÷ 日均销量
    val turnover = stocked.mapNotNull { p -> sold[p.id]?.takeIf { it > 0 }?.let { p to p.stock / (it / days) } }
    // Slow means turnover longer than the window itself: stock 60 with 30 sold over 30 days is a
    // daily rate of 1 and 60 turnover days, above 30, so it lands here.
    val slow = turnover.filter { it.second > days }.sortedByDescending { it.second }.map { it.first }
    // Summary counts and values use the full lists, while the dead and slow arrays keep only the
    // first ten rows.
    return JsonObject().apply {
        add("summary", JsonObject().apply {
            addProperty("productCount", onSale.size)
            addProperty("deadCount", dead.size); addProperty("deadStockValue", dead.sumOf { it.stock * it.cost })
            addProperty("slowCount", slow.size); addProperty("slowStockValue", slow.sumOf { it.stock * it.cost })
            addProperty("totalStockValue", onSale.sumOf { it.stock * it.cost })
            // The average covers every stocked product that sold in the window, not only the slow
            // ones, and is 0 when none sold.
            addProperty("avgTurnoverDays", if (turnover.isEmpty()) 0.0 else turnover.map { it.second }.average())
        })
        add("dead", JsonArray().apply { dead.take(10).forEach { add(row(it)) } })
        add("slow", JsonArray().apply { slow.take(10).forEach { add(row(it)) } })
    }
}

private fun androidx.compose.foundation.lazy.LazyListScope.promotionTab(paidAll: List<Order>, refundedAll: List<Order>) {
    item {
        val range = remember { mutableIntStateOf(0) }
        // 0 今日，1 昨日，2 近30天
        val r = if (range.intValue == 2) 3 else range.intValue
        // Chip index 2 is mapped to inRange index 3 above, so the third chip is the rolling 30-day
        // window rather than 7 days.
        val paid = paidAll.filter { inRange(it, r) }
        val gross = paid.sumOf { grossOf(it) }
        val promoDisc = paid.sumOf { it.promotionDiscount }
        val memberDisc = paid.sumOf { it.memberDiscount }
        val couponDisc = paid.sumOf { it.couponDiscount }
        val rounding = paid.sumOf { it.roundingAmount }
        // The total concession adds rounding to the four discount kinds of every paid order in
        // range.
        val totalDisc = paid.sumOf { discountOf(it) } + rounding
        val net = netOf(paid)
        // Builds (order, item) pairs for items that carry a promotion name, then groups them by
        // that name.
        val byPromotion = paid.flatMap { o -> o.items.filter { it.promotionName.isNotEmpty() }.map { o to it } }
            .groupBy { it.second.promotionName }
            .map { (name, pairs) ->
                val orderSet = pairs.map { it.first }.distinctBy { it.id }
                // Each triple holds the name, a pair of distinct order count and summed item
                // promotion discount, and the revenue of those orders. An order with two items
                // under one promotion counts once, and its finalAmount is added once.
                Triple(name, orderSet.size to pairs.sumOf { it.second.promotionDiscount }, orderSet.sumOf { it.finalAmount })
            }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PromotionEffectTabRangeChips(range)
            // The discounted-order count uses discountOf, which leaves out rounding.
            PromotionEffectSummaryItem(gross, totalDisc, net, paid.count { discountOf(it) > 0 }, paid)
            // The first argument is what remains of discountAmount after the promotion, member and
            // coupon totals are taken off, floored at 0; the item-level discount sum is passed
            // separately.
            PromotionDiscountDetailItem(
                (paid.sumOf { it.discountAmount } - promoDisc - memberDisc - couponDisc).coerceAtLeast(0.0),
                promoDisc, memberDisc, couponDisc, paid.sumOf { o -> o.items.sumOf { it.discountAmount } }, rounding
            )
            RepPromotionEffectCard(byPromotion, promoDisc, net)
            // Member orders are those whose memberId is neither null nor empty.
            val memberOrders = paid.filter { !it.memberId.isNullOrEmpty() }
            RepMemberEffectCard(memberOrders, memberOrders.sumOf { it.finalAmount }, net)
            // Refunds use the same range index as the paid list, so the reconciliation covers one
            // period.
            val refunded = refundedAll.filter { inRange(it, r) }
            val rows = buildRecon(paid, refunded)
            RepCard("营业差额核对") {
                // Depends on buildRecon putting gross sales first and net received last in its
                // list.
                RepReconDiffCard(rows.first().amount, rows.last().amount, rows.first().amount - rows.last().amount)
            }
            ReportFootnote()
        }
    }
}

private fun androidx.compose.foundation.lazy.LazyListScope.shiftTab(paid: List<Order>) {
    // The fixed key gives this item a stable identity in the LazyColumn for its saved state.
    item(key = "shift") {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        // The shift start survives configuration changes through rememberSaveable and defaults to
        // today's midnight; savedMsg uses plain remember and is not kept.
        val start = rememberSaveable { mutableStateOf(dayStart(0)) }
        val savedMsg = remember { mutableStateOf("") }
        // Shift orders are paid orders created at or after the start; the end is open.
        val shiftOrders = paid.filter { it.createdAt >= start.value }
        // Cash comes from each order's payment entries, so a split payment counts only its cash
        // part.
        val cash = shiftOrders.flatMap { it.payments }.filter { it.method == PaymentMethod.CASH }
        // 现金收款即顾客给付的金额（已含找零），应有现金 = 给付 − 找零
        val cashIn = cash.sumOf { it.amount }
        // Change is summed over all shift orders, whatever their payment method.
        val change = shiftOrders.sumOf { it.changeAmount }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ShiftSessionItem(fmt, start.value, shiftOrders, savedMsg)
            ShiftCashItem(cashIn, change, cashIn - change)
            // The message is written with the current order count before the start moves to now,
            // so the next shift begins empty; the click reads shiftOrders from the last
            // composition.
            androidx.compose.material3.Button(onClick = {
                savedMsg.value = "已交班：${fmt.format(Date())}，订单 ${shiftOrders.size} 笔"
                start.value = System.currentTimeMillis()
            }) { Text("交班并签字确认") }
        }
    }
}

// 营业额口径：有明细按商品小计，无明细按实收
internal fun grossOf(o: Order): Double = if (o.items.isEmpty()) o.finalAmount else o.subtotal

// 实收：已付订单的实收合计（报表各处同一口径）
internal fun netOf(paid: List<Order>): Double = paid.sumOf { it.finalAmount }

// 订单优惠合计：单品折扣 + 促销 + 会员 + 优惠券
internal fun discountOf(o: Order): Double = o.discountAmount + o.promotionDiscount + o.memberDiscount + o.couponDiscount

/** 各支付方式的实收：现金扣除找零（含找零入余额），其余按收款金额 */
internal fun paymentSplit(paid: List<Order>): Map<PaymentMethod, Double> = paid.flatMap { o ->
    o.payments.map { p -> p.method to if (p.method == PaymentMethod.CASH) p.amount - o.changeAmount - o.changeToBalance else p.amount }
}.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }

/** 营业差额核对的各行：营业额、优惠、抹零、退款、实收 */
internal fun buildRecon(paid: List<Order>, refunded: List<Order>): List<ReconRow> {
    val sales = paid.sumOf { grossOf(it) }
    // Gross sales cover all paid orders, but for an item-less order grossOf already equals
    // finalAmount, so its discounts and rounding are left out of disc and rounding.
    val disc = paid.filter { it.items.isNotEmpty() }.sumOf { discountOf(it) }
    val rounding = paid.filter { it.items.isNotEmpty() }.sumOf { it.roundingAmount }
    val refund = refunded.sumOf { it.finalAmount }
    // Row order matters: the first row is gross sales and the last is net received, and
    // promotionTab and ReconDialog read them by position; the net row has a null count, so it
    // shows no order count.
    return listOf(
        ReconRow("营业额", paid.size, sales),
        ReconRow("优惠让利", paid.count { discountOf(it) > 0 }, disc, "整单/促销/会员/优惠券"),
        ReconRow("抹零", paid.count { it.roundingAmount > 0 }, rounding),
        ReconRow("退款", refunded.size, refund),
        ReconRow("实收金额", null, netOf(paid))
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
    // Takes gross and net from the two ends of rows, the order buildRecon produces.
    val sales = rows.first().amount
    val net = rows.last().amount
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                item { RepReconDiffCard(sales, net, sales - net) }
                // The label adds " (n 笔)" when count is set and " · hint" when the hint is
                // non-empty, e.g. 优惠让利 (3 笔) · 整单/促销/会员/优惠券.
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
    // Per-order profit is finalAmount minus the summed item cost, the same formula as profitOf;
    // costMissing counts items with cost at or below zero.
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
                // A row is green when profit is zero or more and red when it is negative; orders
                // with items lacking cost get a warning suffix.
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
        // Numbering starts at 1, and quantity shows two decimals because it may be a weight.
        topProducts.forEachIndexed { i, p ->
            RepRow("${i + 1}. ${p.name} × ${"%.2f".format(p.quantity)}", "¥${formatMoney(p.amount)} · 毛利 ¥${formatMoney(p.profit)}")
        }
    }
}
