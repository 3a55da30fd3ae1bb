/*
 * Reprints receipts and voids orders: printOrderReceipt converts the Order with toReceiptOrder and
 * hands the printer result to OrderReceiptPrintResult, while cancelOrder saves a CANCELLED copy
 * and reloads the orders list into state.
 */
package com.selvolix.weighingscale.ui.main

import androidx.lifecycle.viewModelScope
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderStatus
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ── 订单：补打小票、作废 ──

fun MainViewModel.printOrderReceipt(order: Order) =
    deviceManager.printReceipt(order.toReceiptOrder()) { ok, msg -> OrderReceiptPrintResult(this)(ok, msg) }

/** 作废未支付订单。 */
fun MainViewModel.cancelOrder(order: Order) {
    viewModelScope.launch {
        offlineRepository.saveOrder(order.copy(status = OrderStatus.CANCELLED, updatedAt = System.currentTimeMillis()))
        _uiState.update { it.copy(orders = offlineRepository.getOrders(), toastMessage = "订单 ${order.orderNo} 已作废") }
    }
}
