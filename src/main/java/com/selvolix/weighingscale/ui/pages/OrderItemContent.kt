/*
 * Shows the order at the given index as an OrderCard and keeps selection in a state shared across
 * items; callbacks receive that order.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.selvolix.weighingscale.data.model.Order

@Composable
fun LazyItemScope.OrderItemContent(
    items: List<Order>,
    onRefund: Function1<Order, Unit>,
    onPrintReceipt: Function1<Order, Unit>,
    selectedOrder: MutableState<Order?>,
    index: Int,
) {
    // The index must be within the list, or this lookup throws.
    val order = items[index]
    // Selection compares ids, so another Order object with the same id still counts as selected,
    // and a null selection matches nothing.
    OrderCard(
        order = order,
        isSelected = selectedOrder.value?.id == order.id,
        onSelect = { selectedOrder.value = order },
        onRefund = { onRefund(order) },
        onPrintReceipt = { onPrintReceipt(order) },
    )
}
