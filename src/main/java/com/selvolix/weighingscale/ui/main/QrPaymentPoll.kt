/*
 * Polls the backend for a QR payment's status until it reaches a final state or the window runs
 * out, writing each outcome into the view model's UI state. On PAID it closes the dialog and
 * passes the transaction id to completePayment. NOT_FOUND, CLOSED or a timeout go to
 * notifyPaymentFailed. A network or parse exception is logged and polling goes on.
 */
package com.selvolix.weighingscale.ui.main

import android.util.Log
import com.google.gson.JsonParser
import com.selvolix.weighingscale.data.model.PaymentMethod
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

class QrPaymentPoll(private val windowSec: Int, private val method: PaymentMethod, private val outTradeNo: String, private val viewModel: MainViewModel, private val amount: Double) {
    suspend operator fun invoke() {
        // Query once per second for windowSec seconds; any other status keeps polling.
        repeat(windowSec) {
            // The delay comes before each query, so with windowSec = 60 the first query runs after
            // about 1 second and the last after about 60.
            delay(1000)
            try {
                val isUnionPay = method == PaymentMethod.UNION_PAY
                // UnionPay orders use the bank query path keyed by cashier_no; every other method
                // uses the cashier path keyed by out_trade_no, both with the same outTradeNo
                // value.
                val response = viewModel.networkClient.get(
                    if (isUnionPay) "/api/payment/bank/query" else "/api/payment/cashier/query",
                    if (isUnionPay) mapOf("cashier_no" to outTradeNo)
                    else mapOf("out_trade_no" to outTradeNo)
                )
                if (response.success && response.data != null) {
                    val queryBody = JsonParser.parseString(response.data as String)
                    // A body whose code is not 200 is ignored for this attempt, and a missing
                    // status counts as PENDING, so polling goes on.
                    if (queryBody.asJsonObject.get("code")?.asInt == 200) {
                        val status = queryBody.asJsonObject.getAsJsonObject("data")?.get("status")?.asString ?: "PENDING"
                        when (status) {
                            "PAID" -> {
                                // Reads transaction_id, then transactionId; if neither is present,
                                // tx is an empty string and is still passed on.
                                val tx = queryBody.asJsonObject.getAsJsonObject("data")?.get("transaction_id")?.asString
                                    ?: queryBody.asJsonObject.getAsJsonObject("data")?.get("transactionId")?.asString ?: ""
                                Log.i(viewModel.TAG, "扫码支付成功: $outTradeNo tx=$tx")
                                viewModel._uiState.update { it.copy(qrPayState = it.qrPayState.copy(status = "PAID", transactionId = tx)) }
                                viewModel._uiState.update { it.copy(showQrPayDialog = false) }
                                // The return leaves invoke, skipping the remaining attempts and
                                // the timeout handling below.
                                viewModel.completePayment(method, amount, tx); return
                            }
                            "NOT_FOUND" -> {
                                viewModel._uiState.update { it.copy(qrPayState = it.qrPayState.copy(status = "CLOSED", error = "收款单不存在")) }
                                viewModel.notifyPaymentFailed("付款失败，收款单不存在"); return
                            }
                            "CLOSED" -> {
                                viewModel._uiState.update { it.copy(qrPayState = it.qrPayState.copy(status = "CLOSED")) }
                                viewModel.notifyPaymentFailed("付款失败，收款单已关闭"); return
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(viewModel.TAG, "扫码查单异常", e)
            }
        }
        // Reached only when no attempt hit PAID, NOT_FOUND or CLOSED.
        viewModel._uiState.update { it.copy(qrPayState = it.qrPayState.copy(status = "TIMEOUT")) }
        viewModel.notifyPaymentFailed("付款失败，收款超时")
    }
}
