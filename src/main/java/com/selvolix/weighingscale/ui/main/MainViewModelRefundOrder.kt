package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderStatus
import com.selvolix.weighingscale.data.model.RefundInfo
import com.selvolix.weighingscale.data.model.RefundType

import kotlinx.coroutines.flow.update

/**
 * 退款（整单）
 */
suspend fun MainViewModel.refundOrder(order: Order) {
    // Refund number is the order number with an RF prefix, e.g. 1001 gives RF1001. It refunds
    // finalAmount; the paid amount stays on the order.
    val refundInfo = RefundInfo(
        refundNo = "RF${order.orderNo}",
        refundAmount = order.finalAmount,
        refundType = RefundType.FULL,
        refundReason = "收银台整单退款",
        operatorId = _uiState.value.settings.cashierId,
        operatorName = _uiState.value.settings.cashierName
    )
    val updatedOrder = order.copy(
        status = OrderStatus.REFUNDED,
        refundInfo = refundInfo,
        refundedAt = refundInfo.createdAt,
        updatedAt = System.currentTimeMillis()
    )
    offlineRepository.saveOrder(updatedOrder)
    // The success toast is set only after saveOrder returns.
    _uiState.update {
                it.copy(toastMessage = "退款成功", orders = offlineRepository.getOrders())
    }
}
