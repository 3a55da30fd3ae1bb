/*
 * Renders one store's inventory page: a header, refresh and scan-to-stock-in buttons, and three
 * tabs switched by a remembered index for overview, alerts and the change log. All data and the
 * loading flag come from the caller, so the page holds only UI state. The overview prefers
 * server-supplied stats and falls back to figures computed from the item list when a stat is zero
 * or below. The alert tab lists items that isLowStock flags and opens a dialog that turns a
 * quantity into one DemandItem, passing it to onDemandSubmit with a completion callback; the
 * dialog stays locked until that callback runs. The log tab formats server timestamps through
 * parseServerTime and shows the raw text when parsing fails.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.DemandItem
import com.selvolix.weighingscale.data.model.InventoryLogItem
import com.selvolix.weighingscale.data.model.StoreStockItem
import com.selvolix.weighingscale.data.model.StoreStockStats
import com.selvolix.weighingscale.ui.components.PosEmptyState
import com.selvolix.weighingscale.ui.components.PosPageHeader
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSize
import com.selvolix.weighingscale.ui.theme.PosSpace
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The caller owns the lists and the loading flag, and only the tab index lives here;
 * onDemandSubmit receives the items, a plan type string and a (success, message) callback that it
 * must invoke to unlock the demand dialog.
 */
@Composable
fun InventoryPage(
    stockItems: List<StoreStockItem>,
    stats: StoreStockStats,
    logs: List<InventoryLogItem>,
    loading: Boolean,
    onRefresh: () -> Unit,
    onStockInClick: () -> Unit = {},
    onDemandSubmit: (List<com.selvolix.weighingscale.data.model.DemandItem>, String, (Boolean, String) -> Unit) -> Unit = { _, _, _ -> },
    modifier: Modifier = Modifier
) {
    // Remembered state starts at 0 (overview) and resets when the page leaves composition.
    var selectedTab by remember { mutableIntStateOf(0) }
    val tabs = listOf("库存概览", "库存预警", "库存记录")
    // Feeds only the alert tab's title count; the alert tab filters the list again on its own.
    val lowStockCount = stockItems.count { it.isLowStock() }

    Column(modifier = modifier.fillMaxSize()) {
        PosPageHeader(
            title = "库存管理",
            subtitle = "本店库存 · ${stockItems.size} 个商品"
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(PosSpace.sm, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled while loading so repeated taps cannot call onRefresh again before the
            // current refresh ends.
            OutlinedButton(
                onClick = onRefresh,
                modifier = Modifier.height(PosSize.touchMin),
                enabled = !loading,
                shape = RoundedCornerShape(PosRadius.sm)
            ) {
                Icon(Icons.Default.Refresh, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text(if (loading) "刷新中" else "刷新")
            }
            Button(
                onClick = onStockInClick,
                modifier = Modifier.height(PosSize.touchMin),
                shape = RoundedCornerShape(PosRadius.sm)
            ) {
                Icon(Icons.Default.Add, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text("扫码入库")
            }
        }

        TabRow(selectedTabIndex = selectedTab) {
            // Each title gets a count, e.g. 25 items with 3 low and 40 logs give 25, 3 and 40;
            // index 2 and any other index fall through to the log count.
            tabs.forEachIndexed { index, title ->
                val count = when (index) {
                    0 -> stockItems.size
                    1 -> lowStockCount
                    else -> logs.size
                }
                // Only the alert tab changes colour, and only when its count is above zero.
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = {
                        Text(
                            "$title($count)",
                            color = if (index == 1 && count > 0) PosColor.warning else Color.Unspecified
                        )
                    }
                )
            }
        }

        // Any index other than 0 or 1 shows the log tab.
        when (selectedTab) {
            0 -> StockOverviewTab(stockItems, stats, loading)
            1 -> StockAlertTab(stockItems, onDemandSubmit)
            else -> StockLogTab(logs)
        }
    }
}

/**
 * Each stat prefers the server value and recomputes from the list when that value is zero or
 * below, so a real server zero is also replaced by the list's figure.
 */
@Composable
private fun StockOverviewTab(
    stockItems: List<StoreStockItem>,
    stats: StoreStockStats,
    loading: Boolean
) {
    val totalProducts = if (stats.totalProducts > 0) stats.totalProducts else stockItems.size
    // Example fallback: stats.totalStock is 0 and items hold stock 5 and 7, so the card shows 12.
    val totalStock = if (stats.totalStock > 0) stats.totalStock else stockItems.sumOf { it.stock }
    // Keyed on totalProducts instead of lowStockCount, so a server that reports products but zero
    // low items is trusted rather than recomputed.
    val lowCount = if (stats.totalProducts > 0) stats.lowStockCount else stockItems.count { it.isLowStock() }
    // Value is stock times sale price, e.g. 4 units at 2.5 add 10.0; negative stock lowers the
    // total.
    val totalValue = if (stats.totalValue > 0) stats.totalValue else stockItems.sumOf { (it.stock * it.price).toDouble() }
    // The stats above go unused when the list is empty; the empty message then depends only on
    // loading.
    if (stockItems.isEmpty()) {
        PosEmptyState(
            icon = Icons.Default.Inventory2,
            title = if (loading) "正在读取本店库存…" else "本店暂无库存记录，可先「扫码入库」建立本店库存"
        )
        return
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                StatCard("商品总数", "$totalProducts", MaterialTheme.colorScheme.primary, Modifier.weight(1f))
                StatCard("总库存件数", "$totalStock 件", PosColor.success, Modifier.weight(1f))
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                StatCard("低库存", "$lowCount 项", PosColor.warning, Modifier.weight(1f))
                // Always computed from the list, counting zero and negative stock alike.
                StatCard("缺货", "${stockItems.count { it.stock <= 0 }} 项", PosColor.danger, Modifier.weight(1f))
            }
        }
        item {
            // Rounded to whole units, e.g. 1234.56 shows as 1235; String.format uses the device's
            // default locale.
            StatCard("库存金额（售价）", "¥${String.format("%.0f", totalValue)}", MaterialTheme.colorScheme.primary, Modifier.fillMaxWidth())
        }
        item {
            Text(
                "本店实时库存",
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        // Ascending by stock, so negative and zero quantities appear first.
        val sorted = stockItems.sortedBy { it.stock }
        items(sorted) { item ->
            StoreStockCard(item)
        }
    }
}

/**
 * The card background is the given colour at 10% alpha, and the value text uses the full colour.
 */
@Composable
private fun StatCard(title: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(PosRadius.md),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.1f))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                value,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = color
            )
            Text(
                title,
                fontSize = 12.sp,
                color = PosColor.ink500
            )
        }
    }
}

/**
 * Empty name, category and barcode get placeholder text; the cost segment is appended only when
 * cost is above zero.
 */
@Composable
private fun StoreStockCard(item: StoreStockItem) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(PosRadius.sm),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.name.ifEmpty { "（无名称）" },
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    "${item.category.ifEmpty { "未分类" }} · 条码 ${item.barcode.ifEmpty { "（无）" }}",
                    fontSize = 11.sp,
                    color = PosColor.ink500
                )
                Text(
                    "售价 ¥${String.format("%.2f", item.price)}" +
                        if (item.cost > 0) " · 成本 ¥${String.format("%.2f", item.cost)}" else "",
                    fontSize = 11.sp,
                    color = PosColor.ink400
                )
            }
            // The badge colour follows the thresholds in StockBadge.
            StockBadge(item.stock, item.unit)
        }
    }
}

/**
 * Low items are shown lowest stock first; demandProduct holds the item whose dialog is open, and
 * null means no dialog.
 */
@Composable
private fun StockAlertTab(
    items: List<StoreStockItem>,
    onDemandSubmit: (List<com.selvolix.weighingscale.data.model.DemandItem>, String, (Boolean, String) -> Unit) -> Unit
) {
    val alerts = items.filter { it.isLowStock() }.sortedBy { it.stock }
    // Remembered only while this tab is composed, so switching tabs closes any open dialog.
    var demandProduct by remember { mutableStateOf<StoreStockItem?>(null) }
    // The empty message quotes a threshold, but the list itself comes from isLowStock.
    if (alerts.isEmpty()) {
        PosEmptyState(Icons.Default.CheckCircle, "本店库存充足（预警线：余量 ≤ 10）")
    } else {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Text(
                    "本店低库存和缺货商品",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp
                )
            }
            // Tapping a card's button opens the dialog for that item.
            items(alerts) { item ->
                AlertStockCard(item, onDemand = { demandProduct = item })
            }
        }
    }
    // The dialog sits outside the if, so it stays open even if a refresh empties the alert list;
    // each submission sends one item with the plan type "daily" and passes the dialog's callback
    // through unchanged.
    demandProduct?.let { product ->
        DemandDialog(
            product = product,
            onDismiss = { demandProduct = null },
            onSubmit = { qty, callback ->
                onDemandSubmit(
                    listOf(product.toDemandItem(qty)),
                    "daily",
                    callback
                )
            }
        )
    }
}

/** 要货单价优先取成本价，没有成本时取售价 */
private fun StoreStockItem.toDemandItem(quantity: Int): DemandItem =
    DemandItem(
        productId,
        name,
        barcode,
        quantity,
        if (cost > 0) cost else price,
        unit
    )

/**
 * Stock at or below zero gets the danger background, anything else the warning background.
 */
@Composable
private fun AlertStockCard(item: StoreStockItem, onDemand: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(PosRadius.md),
        colors = CardDefaults.cardColors(
            containerColor = if (item.stock <= 0) PosColor.dangerSoft else PosColor.warningSoft
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(item.name.ifEmpty { "（无名称）" }, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(
                    "条码: ${item.barcode.ifEmpty { "（无）" }}",
                    fontSize = 11.sp,
                    color = PosColor.ink500
                )
                Spacer(Modifier.height(4.dp))
                StockBadge(item.stock, item.unit)
            }
            FilledTonalButton(
                onClick = onDemand,
                modifier = Modifier.height(PosSize.touchMin),
                shape = RoundedCornerShape(PosRadius.sm)
            ) {
                Icon(
                    Icons.Default.LocalShipping,
                    null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(4.dp))
                Text("要货补货")
            }
        }
    }
}

/**
 * Quantity parsing in the submit handler never sends less than 1: an empty field, "0" or a number
 * too large for Int all submit 1, and "25" submits 25.
 */
@Composable
private fun DemandDialog(
    product: StoreStockItem,
    onDismiss: () -> Unit,
    onSubmit: (Int, (Boolean, String) -> Unit) -> Unit
) {
    // Kept as a string so the field can be empty while typing; it starts at 10.
    var qty by remember { mutableStateOf("10") }
    // Replaced by the callback's message after each submission.
    var msg by remember { mutableStateOf("提交后总部在「要货计划」里审批并配送。") }
    // Set true by a successful callback; it colours the message and relabels the dismiss button,
    // and the dialog stays open for the user to close.
    var ok by remember { mutableStateOf(false) }
    // While true, both buttons are disabled and outside taps are ignored.
    var loading by remember { mutableStateOf(false) }
    // Outside taps and back presses are ignored while a submission is in flight.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = { Text("要货申请") },
        text = {
            Column {
                Text(
                    product.name.ifEmpty { "（无名称）" },
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    "条码 ${product.barcode.ifEmpty { "（无）" }} · 本店现存 ${product.stock}${product.unit}",
                    fontSize = 12.sp,
                    color = PosColor.ink500
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = qty,
                    onValueChange = { v -> qty = v.filter { it.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("本店要货数量（${product.unit}）") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    msg,
                    fontSize = 12.sp,
                    color = if (ok) PosColor.success else PosColor.ink500
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val n = qty.toIntOrNull()?.coerceAtLeast(1) ?: 1
                    loading = true
                    onSubmit(n) { success, message ->
                        ok = success
                        // The caller's message replaces the hint whether or not the submission
                        // succeeded.
                        msg = message
                        // Loading is cleared only here, so if the caller never invokes the
                        // callback the dialog stays locked.
                        loading = false
                    }
                },
                enabled = !loading
            ) {
                Text(if (loading) "提交中…" else "提交要货计划")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) {
                // After a success the same dismiss button reads as close instead of cancel.
                Text(if (ok) "关闭" else "取消")
            }
        }
    )
}

/**
 * Logs are shown in the order given, with no sorting.
 */
@Composable
private fun StockLogTab(logs: List<InventoryLogItem>) {
    if (logs.isEmpty()) {
        PosEmptyState(Icons.Default.History, "本店暂无库存变动记录")
        return
    }
    // One remembered formatter is shared by every card; it uses Locale.CHINA and the device's
    // default time zone.
    val format = remember { SimpleDateFormat("MM-dd HH:mm", Locale.CHINA) }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Text(
                "库存变动记录（${logs.size} 条）",
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp
            )
        }
        items(logs) { log -> InventoryLogCard(log, format) }
    }
}

/**
 * The title falls back from product name to barcode to a placeholder.
 */
@Composable
private fun InventoryLogCard(log: InventoryLogItem, format: SimpleDateFormat) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(PosRadius.sm),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    log.productName.ifEmpty { log.barcode.ifEmpty { "（未知商品）" } },
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    buildString {
                        append(log.typeLabel)
                        // The operator segment is added only when it is non-empty.
                        if (log.operator.isNotEmpty()) append(" · ${log.operator}")
                        // The time segment comes last.
                        append(" · ")
                        // parseServerTime swallows its own errors and returns 0. A zero result is
                        // treated as unreadable, so the raw string is shown instead.
                        append(
                            runCatching { format.format(Date(parseServerTime(log.createdAt).also { require(it != 0L) })) }
                                .getOrElse { log.createdAt }
                        )
                    },
                    fontSize = 11.sp,
                    color = PosColor.ink500
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // A plus sign is added only for increases; otherwise delta is printed as-is, so a
                // minus appears only if delta itself is negative.
                Text(
                    "${if (log.isIncrease) "+" else ""}${log.delta}",
                    color = if (log.isIncrease) PosColor.success else PosColor.danger,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // Shows the quantity after the change.
                Text(
                    "结存 ${log.afterQuantity}",
                    fontSize = 11.sp,
                    color = PosColor.ink500
                )
            }
        }
    }
}

/** 先按毫秒时间戳解析，其次按 UTC 的 ISO 格式，最后「yyyy-MM-dd HH:mm:ss」；都失败时返回 0 */
private fun parseServerTime(raw: String): Long {
    // Empty input returns the same 0 sentinel as a failed parse.
    if (raw.isEmpty()) return 0L
    // Any whole-number string is taken as epoch milliseconds; "0" therefore returns 0, which the
    // caller treats as unreadable and shows raw.
    raw.toLongOrNull()?.let { return it }
    val formats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd HH:mm:ss"
    )
    // Formats are tried in order, and the first non-null parse wins.
    for (f in formats) {
        try {
            val sdf = SimpleDateFormat(f, Locale.US)
            // The quoted 'Z' is a literal, so UTC must be set explicitly; the third format is read
            // in the device's default zone.
            if (f.endsWith("'Z'")) sdf.timeZone = TimeZone.getTimeZone("UTC")
            val d = sdf.parse(raw)
            if (d != null) return d.time
        } catch (_: Exception) { }
    }
    return 0L
}

/**
 * Quantity below 0 and exactly 0 get danger colours with distinct labels, 1 to 10 get warning, and
 * above 10 get success; e.g. 7 with the default unit shows as a warning badge reading 7件.
 */
@Composable
private fun StockBadge(quantity: Int, unit: String = "件") {
    val (label, color) = when {
        quantity < 0 -> "欠库" to PosColor.danger
        quantity == 0 -> "缺货" to PosColor.danger
        quantity <= 10 -> "低库" to PosColor.warning
        else -> "正常" to PosColor.success
    }
    Surface(
        shape = RoundedCornerShape(PosRadius.sm),
        color = color,
        modifier = Modifier.height(24.dp)
    ) {
        Text(
            "$label($quantity$unit)",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            color = PosColor.white,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
