/*
 * Reports an order's offline payments to the cashier offline-report endpoint. Each payment becomes
 * a map of method, net amount and change, and the order's change is taken from cash payments in
 * list order until used up. A failed post is logged and not rethrown.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.Payment
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.service.AppLogCollector

internal suspend fun MainViewModel.reportOfflinePaymentsBlock(order: Order, offlinePayments: List<Payment>) {
        try {
            // 现金找零按小票总额 order.changeAmount 拆分，依次从现金笔中扣减。
            var changeRemaining = order.changeAmount.coerceAtLeast(0.0)
            val paymentsArray = offlinePayments.map { p ->
                // 找零从本笔现金里扣，最多扣到 changeAmount 用完
                val changeAmt = if (p.method == PaymentMethod.CASH && changeRemaining > 0) {
                    val take = minOf(changeRemaining, p.amount)
                    changeRemaining -= take
                    take
                } else 0.0
                // cash 上报净额=amount-找零, digital 上报 amount
                val netAmount = if (p.method == PaymentMethod.CASH) (p.amount - changeAmt).coerceAtLeast(0.0) else p.amount
                // Any method other than member card or coupon is reported as cash.
                val methodStr = when (p.method) {
                    PaymentMethod.MEMBER_CARD -> "member_card"
                    PaymentMethod.COUPON -> "coupon"
                    else -> "cash"
                }
                mapOf("method" to methodStr, "amount" to netAmount, "change_amount" to changeAmt)
            }
            val body = mapOf(
                "order_id" to order.id,
                "out_trade_no" to order.orderNo,
                "payments" to paymentsArray
            )
            networkClient.post("/api/payment/cashier/offline-report", body)
            AppLogCollector.i(TAG, "[收款上报] 线下收款已上报 ${offlinePayments.size} 笔")
        } catch (e: Exception) {
            AppLogCollector.w(TAG, "[收款上报] 线下收款上报失败: ${e.message}")
        }
    }
