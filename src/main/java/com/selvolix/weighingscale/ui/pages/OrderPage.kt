/*
 * Renders the order screen as two equal-width panes: a newest-first list of order cards on the
 * left and a detail card for the chosen order on the right, or an empty-state view when there are
 * no orders. OrderPage holds the only selection state, a remembered Order, and passes it with the
 * callbacks to OrderItemContent for each row. OrderCard draws one row's card from a selection flag
 * and three no-argument callbacks, and OrderDetailPanel draws the full breakdown. Refund and
 * reprint leave through the caller's onRefund and onPrintReceipt, and refund is offered only for
 * PAID orders in both panes.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderStatus
import com.selvolix.weighingscale.ui.components.PosEmptyState
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared formatter for the short month-day hour:minute stamp on each card; createdAt is read as
 * epoch milliseconds through Date.
 */
private val orderTimeFmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

/**
 * The when is an expression over every OrderStatus value with no else branch, so adding a status
 * stops compilation until it gets a label here.
 */
private fun statusText(s: OrderStatus) = when (s) {
    OrderStatus.PENDING -> "待支付"
    OrderStatus.PAID -> "已支付"
    OrderStatus.SUSPENDED -> "挂单"
    OrderStatus.REFUNDED -> "已退款"
    OrderStatus.CANCELLED -> "已取消"
}

/**
 * 订单页：左侧订单列表，右侧选中订单的明细；可补打小票、退款。
 */
@Composable
fun OrderPage(
    orders: List<Order>,
    onRefund: (Order) -> Unit,
    onPrintReceipt: (Order) -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered without a key, so the selection survives a new orders list; it holds a snapshot
    // that is re-resolved by id on each recomposition.
    val selectedOrder = remember { mutableStateOf<Order?>(null) }
    // Re-sorted newest first on every recomposition; the sort is stable, so orders with equal
    // createdAt keep their incoming order.
    val sorted = orders.sortedByDescending { it.createdAt }
    // With no orders the empty state replaces the whole Row and takes the caller's modifier.
    if (sorted.isEmpty()) {
        PosEmptyState(Icons.Default.ReceiptLong, "暂无订单", modifier)
        return
    }
    Row(modifier.background(PosColor.bg100)) {
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxHeight().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Order ids are the keys, so they must be unique in the list because LazyColumn
            // rejects duplicate keys; id keys also keep a row's state with its order when newer
            // orders push it down.
            items(sorted.size, key = { sorted[it].id }) { index ->
                OrderItemContent(sorted, onRefund, onPrintReceipt, selectedOrder, index)
            }
        }
        // Looked up by id, so the panel follows the latest copy of the selected order.
        val order = selectedOrder.value?.let { sel -> sorted.find { it.id == sel.id } }
        // Both panes use weight 1f, so each gets half the width.
        Column(Modifier.weight(1f).fillMaxHeight().padding(12.dp)) {
            // order is null when nothing was picked yet or the picked id is no longer in the list,
            // so a removed order falls back to this prompt.
            if (order == null) {
                Text("点击左侧订单查看明细", color = PosColor.ink500)
            } else {
                OrderDetailPanel(order, onRefund, onPrintReceipt)
            }
        }
    }
}

@Composable
internal fun OrderCard(
    order: Order,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onRefund: () -> Unit,
    onPrintReceipt: () -> Unit
) {
    // A selected card gets the soft brand background and a 1dp brand border, an unselected one is
    // white with no border; a click outside the icon buttons calls onSelect.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        shape = RoundedCornerShape(PosRadius.md),
        colors = CardDefaults.cardColors(containerColor = if (isSelected) PosColor.brandSoft else PosColor.white),
        border = if (isSelected) BorderStroke(1.dp, PosColor.brand) else null
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(order.orderNo, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = PosColor.ink900)
                // Joins time, item-line count and status label, for example "… · 3 件 · 已支付" for a
                // paid order with three lines; items.size counts lines, not units or weight.
                Text(
                    "${orderTimeFmt.format(Date(order.createdAt))} · ${order.items.size} 件 · ${statusText(order.status)}",
                    fontSize = 12.sp, color = PosColor.ink500
                )
            }
            Text("¥${formatMoney(order.finalAmount)}", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = PosColor.price)
            IconButton(onClick = onPrintReceipt, content = OrderRowPrintIcon.content)
            // Pending, suspended, refunded and cancelled orders show only the print button.
            if (order.status == OrderStatus.PAID) {
                IconButton(onClick = onRefund, content = OrderRowRefundIcon.content)
            }
        }
    }
}

@Composable
private fun OrderDetailPanel(order: Order, onRefund: (Order) -> Unit, onPrintReceipt: (Order) -> Unit) {
    Card(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(PosRadius.md),
        colors = CardDefaults.cardColors(containerColor = PosColor.white)
    ) {
        LazyColumn(Modifier.padding(12.dp)) {
            item {
                Text("订单 ${order.orderNo}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Builds a year-to-second formatter on each composition, separate from the short
                // card format.
                RepRow("时间", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(order.createdAt)))
                RepRow("状态", statusText(order.status))
                // The cashier row is omitted when the name is empty.
                if (order.cashierName.isNotEmpty()) RepRow("收银员", order.cashierName)
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
            }
            items(order.items.size) { i ->
                val item = order.items[i]
                // A positive weight marks a weighed line shown with three decimals, so weight 0.5
                // prints "0.500kg"; otherwise quantity 2 prints "× 2".
                val qty = if (item.weight > 0) "%.3fkg".format(item.weight) else "× ${item.quantity}"
                RepRow("${item.productName} $qty", "¥${formatMoney(item.subtotal)}")
            }
            item {
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                RepRow("商品小计", "¥${formatMoney(order.subtotal)}")
                // The discount row appears only when the discount is positive and is shown negated
                // in the danger color.
                if (order.discountAmount > 0) RepRow("优惠", "-¥${formatMoney(order.discountAmount)}", PosColor.danger)
                RepRow("应收", "¥${formatMoney(order.finalAmount)}", PosColor.price, bold = true)
                RepRow("实付", "¥${formatMoney(order.paidAmount)}")
                // The change row appears only when change is positive.
                if (order.changeAmount > 0) RepRow("找零", "¥${formatMoney(order.changeAmount)}")
                // Payment names are joined with "、"; an empty payments list gives an empty value.
                RepRow("支付方式", order.payments.joinToString("、", transform = OrderPaymentNames))
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onPrintReceipt(order) }) {
                        OrderDetailPrintIcon.content()
                        Text("打印小票")
                    }
                    // Same rule as the card: refund only for PAID orders.
                    if (order.status == OrderStatus.PAID) {
                        OutlinedButton(onClick = { onRefund(order) }) {
                            OrderDetailRefundIcon.content()
                            Text("退款", color = PosColor.danger)
                        }
                    }
                }
            }
        }
    }
}
