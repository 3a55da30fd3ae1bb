/*
 * Compose dialogs for a weighing-scale checkout: a list for suspending and resuming orders, a note
 * prompt used when suspending, and a price-change dialog. SuspendResumeDialog keeps two pieces of
 * local state, the order id waiting for delete confirmation and whether the note prompt is open.
 * It passes setters for them into the stateless list content, so taps there open a follow-up
 * dialog instead of acting at once. Delete and suspend reach the caller only after that second
 * confirmation, while resume and clear-all are forwarded straight away. PriceChangeDialog holds
 * the typed price and chosen reason, and its content only raises events, with validation done in
 * the wrapper.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.ui.theme.PosColor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 挂单/取单对话框
 */
@Composable
fun SuspendResumeDialog(
    suspendedOrders: List<Order>,
    onDismiss: () -> Unit,
    onResume: (String) -> Unit,
    onDelete: (String) -> Unit,
    onSuspend: (String) -> Unit,
    onClearAll: () -> Unit,
) {
    // Id of the order awaiting delete confirmation; null means no confirmation is shown, and any
    // non-null value composes the AlertDialog below.
    var showDeleteConfirm by remember { mutableStateOf<String?>(null) }
    // Set only by the header's suspend button in the list content; true composes
    // SuspendNoteDialog.
    var showSuspendNote by remember { mutableStateOf(false) }

    // The confirmation and note dialogs are composed after this Dialog as siblings, not inside the
    // Card, so they open as separate windows while the list stays behind them.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(16.dp),
        ) {
            // The content never changes state itself; the two show* lambdas here are its only way
            // to open the follow-up dialogs.
            SuspendResumeDialogContent(
                suspendedOrders = suspendedOrders,
                onResume = { id -> onResume(id) },
                onDismiss = onDismiss,
                onClearAll = onClearAll,
                showSuspendNote = { showSuspendNote = true },
                showDeleteConfirm = { id -> showDeleteConfirm = id },
            )
        }
    }

    // 删除确认对话框
    showDeleteConfirm?.let { orderId ->
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = null },
            title = { Text("确认删除") },
            text = { Text("确定要删除此挂单吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDelete(orderId)
                        showDeleteConfirm = null
                    },
                ) {
                    Text("删除", color = PosColor.danger.copy(alpha = 0.7f))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = null }) {
                    Text("取消")
                }
            },
        )
    }

    // On confirm, the prompt is closed before onSuspend runs, so the prompt is gone whether or not
    // the caller also removes this dialog.
    if (showSuspendNote) {
        SuspendNoteDialog(
            onDismiss = { showSuspendNote = false },
            onConfirm = { note ->
                showSuspendNote = false
                onSuspend(note)
            },
        )
    }
}

/**
 * 临时欠款/挂单名称输入框
 */
@Composable
fun SuspendNoteDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Starts empty; because SuspendNoteDialog leaves composition whenever showSuspendNote is
    // false, each opening starts with a blank field.
    var note by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "临时挂单",
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
            )
        },
        text = {
            Column {
                // Debtor details are only asked for, not required: the confirm button passes the
                // note through even when it is empty.
                Text(
                    "临时欠款时请填写欠款人信息（如：张三欠款 / 138****），临时挂单可留空。",
                    color = PosColor.ink500,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                // maxLines limits the field's visible height only; it does not cap the length of
                // the note.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("欠款人信息") },
                    placeholder = { Text("留空仍可生成挂单") },
                    maxLines = 3,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(note) },
            ) {
                Text("确认挂单")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

/**
 * 挂单卡片
 */
@Composable
private fun SuspendedOrderCard(
    order: Order,
    onResume: () -> Unit,
    onDelete: () -> Unit,
) {
    // createdAt is read as epoch milliseconds by Date(long) and shown as month-day hour:minute
    // with no year; the formatter is rebuilt on every recomposition.
    val timeStr = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(order.createdAt))

    // A tap anywhere on the card resumes the order, the same action as the 取单 button.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onResume),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows only the last six characters of orderNo, e.g. "ABC123456" becomes
                    // "#123456"; a shorter number is shown whole.
                    Text(
                        text = "#${order.orderNo.takeLast(6)}",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                    )
                    // The member badge appears only for a non-empty memberName.
                    if (order.memberName.isNotEmpty()) {
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .background(
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                                    RoundedCornerShape(4.dp),
                                )
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) {
                            Text(
                                text = order.memberName,
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                // The count is order.items.size, the number of entries in the list.
                Text(
                    text = "${timeStr} | ${order.items.size}件商品",
                    color = PosColor.ink500,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(4.dp))
                Row {
                    // Formatted to two decimals for display only, e.g. 12.5 shows as "12.50";
                    // String.format uses the default locale.
                    Text(
                        text = "¥ ${"%.2f".format(order.finalAmount)}",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                    )
                    // The saving line shows only when memberDiscount is strictly above zero.
                    if (order.memberDiscount > 0) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "会员省¥${"%.2f".format(order.memberDiscount)}",
                            color = PosColor.success,
                            fontSize = 12.sp,
                        )
                    }
                }
                // isNotBlank hides notes that are empty or contain only whitespace.
                if (order.note.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "📝 ${order.note}",
                        color = PosColor.warningDark,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            // 操作按钮
            Row {
                FilledTonalButton(
                    onClick = onResume,
                    modifier = Modifier.height(44.dp),
                ) {
                    Text("取单", fontSize = 13.sp)
                }
                Spacer(Modifier.width(8.dp))
                // Calls onDelete only; in the list this opens the confirmation dialog instead of
                // deleting.
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = "删除",
                        tint = PosColor.danger.copy(alpha = 0.7f),
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}

/**
 * 改价对话框
 */
@Composable
fun PriceChangeDialog(
    currentPrice: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double, String) -> Unit,
) {
    // The price is held as text, seeded from currentPrice.toString() (12.5 gives "12.5"); remember
    // has no key, so a new currentPrice while the dialog is shown does not reset the field.
    var newPrice by remember { mutableStateOf(currentPrice.toString()) }
    var reason by remember { mutableStateOf("") }
    // Rebuilt on each recomposition; the selected reason is compared to these strings by value.
    val reasons = listOf("顾客要求", "商品破损", "促销活动", "其他")
    // Starts on the first reason, so a reason is always selected when confirming.
    var selectedReason by remember { mutableStateOf(reasons[0]) }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(0.85f),
            shape = RoundedCornerShape(16.dp),
        ) {
            PriceChangeDialogContent(
                currentPrice = currentPrice,
                newPrice = newPrice,
                onNewPriceChange = { newPrice = it },
                reason = selectedReason,
                onReasonChange = { selectedReason = it },
                reasons = reasons,
                onConfirm = {
                    val price = newPrice.toDoubleOrNull()
                    if (price != null && price > 0) {
                        // Reached only when the text parses to a number above zero: "", "abc", "0"
                        // and "-3" make confirm do nothing, and "1e3" passes as 1000. The dialog
                        // does not close itself here; the caller decides when.
                        onConfirm(price, selectedReason)
                    }
                },
                onDismiss = onDismiss,
            )
        }
    }
}

/** 挂单列表：标题栏（挂单/清空/关闭）+ 挂单卡片列表 */
@Composable
private fun SuspendResumeDialogContent(
    suspendedOrders: List<Order>,
    onResume: (String) -> Unit,
    onDismiss: () -> Unit,
    onClearAll: () -> Unit,
    showSuspendNote: () -> Unit,
    showDeleteConfirm: (String) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The header count follows the size of the list passed in.
            Text("挂单/取单 (${suspendedOrders.size})", fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
            Button(onClick = showSuspendNote) { Text("挂单") }
            Spacer(Modifier.width(8.dp))
            // Disabled for an empty list; unlike single deletes, clear-all calls onClearAll
            // directly with no confirmation.
            OutlinedButton(onClick = onClearAll, enabled = suspendedOrders.isNotEmpty()) { Text("清空") }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
        Spacer(Modifier.height(12.dp))
        // weight(1f) makes the empty message fill the remaining card height, so it is centred in
        // the card.
        if (suspendedOrders.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text("暂无挂单", color = PosColor.ink500)
            }
        } else {
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by order id so each row stays tied to its order when the list
                // changes; LazyColumn requires unique keys, so ids must not repeat.
                items(suspendedOrders, key = { it.id }) { order ->
                    SuspendedOrderCard(order, onResume = { onResume(order.id) }, onDelete = { showDeleteConfirm(order.id) })
                }
            }
        }
    }
}

/** 改价内容：原价、新价格输入、原因选择、确认/取消 */
@Composable
private fun PriceChangeDialogContent(
    currentPrice: Double,
    newPrice: String,
    onNewPriceChange: (String) -> Unit,
    reason: String,
    onReasonChange: (String) -> Unit,
    reasons: List<String>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        Text("改价", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Spacer(Modifier.height(4.dp))
        // The original price is shown with two decimals.
        Text("原价 ¥${"%.2f".format(currentPrice)}", color = PosColor.ink500, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        // The decimal keyboard only suggests the input type; any text can still be typed, and
        // parsing is checked in PriceChangeDialog.
        OutlinedTextField(
            value = newPrice,
            onValueChange = onNewPriceChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("新价格") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips sit in one non-wrapping Row; the chip whose text equals reason is the one
            // shown as selected.
            reasons.forEach { r ->
                FilterChip(selected = r == reason, onClick = { onReasonChange(r) }, label = { Text(r) })
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("取消") }
            Spacer(Modifier.width(8.dp))
            // Always enabled; invalid prices are dropped by the onConfirm built in
            // PriceChangeDialog.
            Button(onClick = onConfirm) { Text("确认") }
        }
    }
}
