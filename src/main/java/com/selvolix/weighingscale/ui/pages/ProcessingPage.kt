/*
 * Renders the processing-order screen: a type filter bar, an optional status summary card, a
 * scrolling list of orders, and two dialogs for creating an order and viewing one. ProcessingPage
 * reads everything it shows from ProcessingViewModel's state flow and sends each user action back
 * to it. Filter taps go to filterByType. Tapping an order or its execute button passes that
 * order's id to loadOrderDetail or executeOrder. The create dialog hands its inputs and the branch
 * id to createOrder. Dialog visibility lives in the view model's showNewOrder and showDetail
 * flags, not in the collected state, and each dialog clears its flag on dismiss. Type and status
 * codes such as "unpack" or "draft" become labels, icons and colors through when expressions here,
 * which fall back to the raw code for unknown values.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Blender
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSize

/**
 * Screen entry point; branchId is not used for loading, only forwarded with executeOrder and
 * createOrder calls. The default viewModel() returns the instance scoped to the current
 * ViewModelStoreOwner, so recompositions share one view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProcessingPage(
    onBack: () -> Unit,
    branchId: String,
    viewModel: ProcessingViewModel = viewModel(),
) {
    // collectAsState turns the flow into Compose state, so every new emission recomposes the bar,
    // the stats card and the list below.
    val state by viewModel.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.showNewOrder = true }) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PosColor.brand,
                    navigationIconContentColor = PosColor.white, titleContentColor = PosColor.white,
                    actionIconContentColor = PosColor.white,
                ),
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // 筛选条
            ProcessingTypeBar(onFilter = viewModel::filterByType)

            // 统计卡
            state.stats?.let { ProcessingStatsCard(stats = it) }

            // 加工单列表
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            ) {
                // Each card's lambdas capture that order's own id, so tapping a row or its execute
                // button always targets the order drawn in that row.
                items(state.orders) { order ->
                    ProcessingOrderCard(
                        order = order,
                        onExecute = { viewModel.executeOrder(order.id, branchId) },
                        onDetail = { viewModel.loadOrderDetail(order.id) },
                    )
                }
            }
        }
    }

    // 新建加工单弹窗
    if (viewModel.showNewOrder) {
        // Both dialogs are declared after the Scaffold, so they draw over the page while their
        // flag is true. On confirm, the dialog calls onCreate first and then onDismiss, which
        // clears showNewOrder.
        NewProcessingOrderDialog(
            branchId = branchId,
            onDismiss = { viewModel.showNewOrder = false },
            onCreate = { type, output, waste, items ->
                viewModel.createOrder(branchId, type, output, waste, items)
            },
        )
    }

    // 详情弹窗
    if (viewModel.showDetail) {
        // detailOrder is passed as nullable; while it is null the dialog shows only its title and
        // close button, because its body is skipped.
        ProcessingDetailDialog(
            detail = state.detailOrder,
            items = state.detailItems,
            onDismiss = { viewModel.showDetail = false },
        )
    }
}

// ═══════════════════════════════════════════════════════════
//  加工类型筛选栏
// ═══════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProcessingTypeBar(onFilter: (String?) -> Unit) {
    // Pairs a visible label with the type code sent to the view model; the first entry maps to
    // null, which is passed to filterByType as the request for no type filter.
    val types = listOf(
        "全部" to null, "拆包" to "unpack", "切配" to "cut",
        "混合" to "blend", "分装" to "repack", "熟食" to "cook",
    )
    // The highlighted chip is tracked by label in local remembered state, not read back from the
    // view model, so it starts on the first entry whenever this bar enters composition.
    var selected by remember { mutableStateOf("全部") }
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp)
            .background(PosColor.bg100, RoundedCornerShape(8.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // A tap updates the highlight and reports the chip's code in the same click, so highlight
        // and filter change together.
        types.forEach { (label, type) ->
            FilterChip(
                selected = selected == label,
                onClick = { selected = label; onFilter(type) },
                label = { Text(label, fontSize = 12.sp) },
                modifier = Modifier.padding(horizontal = 2.dp),
            )
        }
    }
}

// ═══════════════════════════════════════════════════════════
//  状态统计卡
// ═══════════════════════════════════════════════════════════

@Composable
fun ProcessingStatsCard(stats: ProcessingStats) {
    // Shown only when state.stats is non-null; it lays out three counts side by side, each in its
    // status color.
    Card(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        shape = RoundedCornerShape(PosRadius.md),
        colors = CardDefaults.cardColors(containerColor = PosColor.brandSoft),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // These colors match the ones StatusBadge uses for draft, processing and completed, so
            // the counts read as totals of the badges in the list.
            StatItem("待加工", "${stats.draft}", PosColor.warning)
            StatItem("进行中", "${stats.processing}", PosColor.info)
            StatItem("已完成", "${stats.completed}", PosColor.success)
        }
    }
}

/**
 * Stacks a large bold value over a small grey caption, centered horizontally; the value is drawn
 * in the color passed in.
 */
@Composable
private fun StatItem(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(label, color = PosColor.ink500, fontSize = 12.sp)
    }
}

// ═══════════════════════════════════════════════════════════
//  加工单列表项
// ═══════════════════════════════════════════════════════════

@Composable
fun ProcessingOrderCard(
    order: ProcessingOrder,
    onExecute: () -> Unit,
    onDetail: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
        shape = RoundedCornerShape(PosRadius.sm),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // The whole row is clickable for details. Its leading icon comes from a when on
        // order.type, and any type outside the five known codes gets the generic widgets icon.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onDetail).padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Type icon
            Icon(
                when (order.type) {
                    "repack" -> Icons.Filled.Inventory2
                    "unpack" -> Icons.Filled.Unarchive
                    "cut" -> Icons.Filled.ContentCut
                    "cook" -> Icons.Filled.LocalFireDepartment
                    "blend" -> Icons.Filled.Blender
                    else -> Icons.Filled.Widgets
                },
                contentDescription = null,
                tint = PosColor.brand,
            )
            Spacer(Modifier.width(12.dp))

            // weight(1f) gives the text column all width left after the icon and the status
            // column, so long order numbers push against the badge rather than past it.
            Column(modifier = Modifier.weight(1f)) {
                Text(order.orderNo, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // For type "cut", expectedQty 2.5 and outputUnit "kg", this shows the cut label, a
                // middle dot, the output word and "2.5kg"; typeLabel falls back to the raw code
                // for unknown types.
                Text(
                    "${typeLabel(order.type)} · 产出${order.expectedQty}${order.outputUnit}",
                    color = PosColor.ink500, fontSize = 12.sp,
                )
                Text(order.time, color = PosColor.ink500, fontSize = 11.sp)
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                StatusBadge(order.status)
                // Only draft orders get an execute button; every other status shows just the
                // badge.
                if (order.status == "draft") {
                    Spacer(Modifier.height(4.dp))
                    // The button handles its own click, so tapping it runs onExecute without also
                    // triggering the row's onDetail.
                    TextButton(onClick = onExecute) {
                        Text("执行", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
fun StatusBadge(status: String) {
    // Unknown statuses fall through to the raw status string in ink500, so a new server status
    // still shows instead of failing.
    val (text, color) = when (status) {
        "draft" -> "草稿" to PosColor.warning
        "processing" -> "进行中" to PosColor.info
        "completed" -> "已完成" to PosColor.success
        "cancelled" -> "已取消" to PosColor.ink400
        else -> status to PosColor.ink500
    }
    // The background reuses the text color at 15% alpha, so each badge's tint always matches its
    // text.
    Surface(shape = RoundedCornerShape(4.dp), color = color.copy(alpha = 0.15f)) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Uses the same code-to-label mapping as the filter bar; any other code is returned unchanged.
 */
fun typeLabel(type: String) = when (type) {
    "unpack" -> "拆包"; "cut" -> "切配"; "blend" -> "混合"
    "repack" -> "分装"; "cook" -> "熟食"; else -> type
}

// ═══════════════════════════════════════════════════════════
//  新建加工单弹窗 — BOM 明细录入
// ═══════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewProcessingOrderDialog(
    branchId: String,
    onDismiss: () -> Unit,
    onCreate: (String, Double, Double, List<ProcessingInputItem>) -> Unit,
) {
    // Numbers are held as text while the user types and parsed only on confirm. Waste starts at
    // "0" so it may be left untouched, while output starts empty and must be filled.
    var type by remember { mutableStateOf("unpack") }
    var output by remember { mutableStateOf("") }
    var waste by remember { mutableStateOf("0") }
    var inputName by remember { mutableStateOf("") }
    var inputQty by remember { mutableStateOf("") }
    var inputPrice by remember { mutableStateOf("") }
    // The input list lives only as long as the dialog stays in composition; closing the dialog
    // drops it, and reopening starts with an empty list.
    val inputItems = remember { mutableStateListOf<ProcessingInputItem>() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onCreate(type, output.toDoubleOrNull() ?: 0.0, waste.toDoubleOrNull() ?: 0.0, inputItems)
                    onDismiss()
                },
                modifier = Modifier.height(PosSize.touchMin),
                enabled = output.isNotBlank() && inputItems.isNotEmpty(),
            ) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("创建加工单") },
        text = {
            Column {
                // 加工类型选择
                Text("加工类型", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.Start) {
                    // Only three of the five type codes can be chosen here, although the list and
                    // filter also know "repack" and "cook".
                    listOf("unpack" to "拆包", "cut" to "切配", "blend" to "混合").forEach { (k, v) ->
                        FilterChip(
                            selected = type == k,
                            onClick = { type = k },
                            label = { Text(v) },
                            modifier = Modifier.padding(end = 4.dp),
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = output, onValueChange = { output = it },
                    label = { Text("预期产出(kg)") }, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = waste, onValueChange = { waste = it },
                    label = { Text("预期损耗(kg)") }, modifier = Modifier.fillMaxWidth(),
                )

                // BOM 输入明细
                Spacer(Modifier.height(12.dp))
                Text("原材料明细", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    OutlinedTextField(
                        value = inputName, onValueChange = { inputName = it },
                        label = { Text("原材料名称") }, modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(4.dp))
                    OutlinedTextField(
                        value = inputQty, onValueChange = { inputQty = it },
                        label = { Text("数量") }, modifier = Modifier.weight(0.5f),
                    )
                    Spacer(Modifier.width(4.dp))
                    OutlinedTextField(
                        value = inputPrice, onValueChange = { inputPrice = it },
                        label = { Text("单价") }, modifier = Modifier.weight(0.5f),
                    )
                    Spacer(Modifier.width(4.dp))
                    IconButton(onClick = {
                        if (inputName.isNotBlank() && inputQty.isNotBlank()) {
                            // Requires a name and a quantity, while price may be left empty and
                            // then becomes 0.0. A quantity of "x" is still added, with 0.0.
                            // Repeated names are appended as separate entries.
                            inputItems.add(ProcessingInputItem(
                                name = inputName, quantity = inputQty.toDoubleOrNull() ?: 0.0,
                                unitPrice = inputPrice.toDoubleOrNull() ?: 0.0,
                            ))
                            // Clearing all three fields after a successful add readies the row for
                            // the next material; a rejected add leaves them as typed.
                            inputName = ""; inputQty = ""; inputPrice = ""
                        }
                    }) {
                        Icon(Icons.Filled.Add, null)
                    }
                }

                // Each added material shows as a bullet line, for example name "beef" with
                // quantity 2.0 gives "• beef × 2.0"; price is not shown.
                inputItems.forEach { item ->
                    Text("• ${item.name} × ${item.quantity}", modifier = Modifier.padding(vertical = 2.dp), fontSize = 13.sp)
                }
            }
        },
    )
}

// ═══════════════════════════════════════════════════════════
//  详情弹窗
// ═══════════════════════════════════════════════════════════

@Composable
fun ProcessingDetailDialog(detail: ProcessingOrder?, items: List<ProcessingOrderItem>, onDismiss: () -> Unit) {
    // Read-only view with a single close button; tapping outside the dialog also calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("加工单详情") },
        text = {
            Column {
                if (detail != null) {
                    Text("单号: ${detail.orderNo}", fontWeight = FontWeight.Bold)
                    Text("类型: ${typeLabel(detail.type)}")
                    // Status here is the raw code, not the colored label that StatusBadge draws.
                    Text("状态: ${detail.status}")
                    Text("产出: ${detail.expectedQty}")
                    Spacer(Modifier.height(8.dp))
                    Text("BOM明细:", fontWeight = FontWeight.Medium)
                    // items is drawn only when detail is non-null, so detail lines never appear
                    // without an order header.
                    items.forEach { item ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                            // An itemType of "input" gets a down marker in the danger color; any
                            // other value, output or not, gets an up marker in the success color.
                            Text(
                                if (item.itemType == "input") "▼ " else "▲ ",
                                color = if (item.itemType == "input") PosColor.danger else PosColor.success,
                            )
                            // Quantity and unit are joined with no space, so 3.0 and "kg" read as
                            // "× 3.0kg".
                            Text("${item.productName} × ${item.quantity}${item.unit}")
                        }
                    }
                }
            }
        },
    )
}
