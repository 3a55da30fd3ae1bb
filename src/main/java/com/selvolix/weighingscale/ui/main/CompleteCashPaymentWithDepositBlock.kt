/*
 * Finishes a cash sale, optionally storing change as a member deposit: with a positive deposit and
 * a non-blank phone, registerMemberForDeposit supplies the member id passed to completePayment. If
 * registration returns null, an error message is shown and the sale completes as plain cash.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.service.AppLogCollector
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.completeCashPaymentWithDepositBlock(depositAmount: Double, customerPhone: String?, receivedAmount: Double) {
        if (depositAmount > 0 && !customerPhone.isNullOrBlank()) {
            val memberUserId = registerMemberForDeposit(customerPhone)
            if (memberUserId != null) {
                completePayment(PaymentMethod.CASH, receivedAmount, null, depositAmount, memberUserId)
            } else {
                // 会员建档失败 → 回退为普通现金找零（不传 depositAmount）
                _uiState.update { it.copy(errorMessage = "会员建档失败，已按普通现金找零处理") }
                AppLogCollector.w(TAG, "[找零转存 v1.4.426] 建档失败 phone=***${customerPhone.takeLast(4)} ⇒ 回退普通找零")
                completePayment(PaymentMethod.CASH, receivedAmount)
            }
        } else {
            // Reached with no deposit or no phone; depositAmount is still passed, with no member
            // id.
            completePayment(PaymentMethod.CASH, receivedAmount, null, depositAmount, null)
        }
    }
