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
    // finalAmount and keeps paidAmount as originalAmount.
    val refundInfo = RefundInfo(
        refundOrderNo = "RF${order.orderNo}",
        refundAmount = order.finalAmount,
        refundMethod = RefundType.FULL,
        refundReason = "收银台整单退款",
        originalAmount = order.paidAmount,
        refundedAt = System.currentTimeMillis(),
        operator = _uiState.value.settings.cashierName
    )
    val updatedOrder = order.copy(
        status = OrderStatus.REFUNDED,
        refundInfo = refundInfo,
        updatedAt = System.currentTimeMillis()
    )
    offlineRepository.saveOrder(updatedOrder)
    // The success toast is set only after saveOrder returns.
    _uiState.update {
                it.copy(toastMessage = "退款成功")
    }
}
