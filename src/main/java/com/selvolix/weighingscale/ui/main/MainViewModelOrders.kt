package com.selvolix.weighingscale.ui.main

import androidx.lifecycle.viewModelScope
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderStatus
import com.selvolix.weighingscale.service.PaymentInfo
import com.selvolix.weighingscale.service.ReceiptItem
import com.selvolix.weighingscale.service.ReceiptOrder
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ── 订单：补打小票、作废 ──

/** 订单转小票（门店信息取当前小票模板）。 */
internal fun MainViewModel.receiptOf(order: Order): ReceiptOrder {
    val t = _uiState.value.currentReceiptTemplate
    return ReceiptOrder(
        t?.headerText?.ifEmpty { null } ?: order.branchName, t?.storePhone ?: "", t?.storeAddress ?: "", order.orderNo,
        order.cashierName, order.registerNo,
        order.items.map { ReceiptItem(it.productName, it.quantity, it.weight, it.price, it.finalAmount) },
        order.subtotal, order.discountAmount + order.promotionDiscount, order.memberDiscount, order.couponDiscount,
        order.roundingAmount, order.finalAmount, order.payments.map { PaymentInfo(it.method.displayName, it.amount) },
        order.changeAmount, order.changeToBalance, memberName = order.memberName, memberCard = order.memberCard,
    )
}

fun MainViewModel.printOrderReceipt(order: Order) =
    deviceManager.printReceipt(receiptOf(order)) { ok, msg -> MainViewModelPrintOrderReceipt11(this)(ok, msg) }

/** 作废未支付订单。 */
fun MainViewModel.cancelOrder(order: Order) {
    viewModelScope.launch {
        offlineRepository.saveOrder(order.copy(status = OrderStatus.CANCELLED, updatedAt = System.currentTimeMillis()))
        _uiState.update { it.copy(orders = offlineRepository.getOrders(), toastMessage = "订单 ${order.orderNo} 已作废") }
    }
}
