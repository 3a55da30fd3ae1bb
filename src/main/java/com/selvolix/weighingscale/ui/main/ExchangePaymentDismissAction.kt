/*
 * Callable dismiss handler for the payment dialog.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * 支付对话框关闭动作（交换支付待处理时取消交换支付）
 */
class ExchangePaymentDismissAction(
    private val viewModel: MainViewModel,
    private val showPaymentDialog: MutableState<Boolean>,
    private val exchangePayPending: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPaymentDialog.value = false
        // The pending flag is read at dismiss time, so the exchange payment is cancelled only if
        // it is still pending when the dialog closes.
        if (exchangePayPending.value) {
            viewModel.cancelExchangePayment()
        }
    }
}
