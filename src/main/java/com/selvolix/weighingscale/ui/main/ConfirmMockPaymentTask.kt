/*
 * Sends a mock "payment received" confirmation for a QR payment and updates the view model's UI
 * state from the outcome. run chooses the endpoint and request key by payment method, posts
 * outTradeNo through viewModel.networkClient and parses the reply body as JSON. A code of 200
 * marks the QR state PAID with a MOCK-prefixed timestamp transaction id, hides the dialog and
 * calls completePayment. For UNION_PAY, a non-200 code, a failed response or any thrown exception
 * also takes this paid path. For any other method those cases set status ERROR with a message and
 * leave the dialog open.
 */
package com.selvolix.weighingscale.ui.main

import android.util.Log
import com.google.gson.JsonParser
import com.selvolix.weighingscale.data.model.PaymentMethod
import kotlinx.coroutines.flow.update

/** 模拟到账协程工作体 */
internal class ConfirmMockPaymentTask(
    private val viewModel: MainViewModel,
    private val payState: QrPayState
) {
    suspend fun run() {
        val isUnionPay = payState.method == PaymentMethod.UNION_PAY

        try {
            // UnionPay sends outTradeNo under cashier_no, and every other method sends it under
            // out_trade_no.
            val confirmData = mapOf(if (isUnionPay) "cashier_no" to payState.outTradeNo else "out_trade_no" to payState.outTradeNo)
            val confirmEndpoint = if (isUnionPay) "/api/payment/bank/confirm" else "/api/payment/cashier/confirm"
            val confirmResponse = viewModel.networkClient.post(confirmEndpoint, confirmData)
            // A success flag with null data still counts as a failed response.
            if (confirmResponse.success && confirmResponse.data != null) {
                // A malformed or non-object body throws here and lands in the catch below, which
                // for UnionPay still completes the payment.
                val confirmJson = JsonParser.parseString(confirmResponse.data).asJsonObject
                // A missing code or any value other than 200 goes to the failure branch, and a
                // non-numeric code throws into the catch.
                if (confirmJson.get("code")?.asInt == 200) {
                    Log.i(viewModel.TAG, "模拟到账成功: ${payState.outTradeNo}")
                    // 标记已支付
                    viewModel._uiState.update { it.copy(
                        qrPayState = it.qrPayState.copy(status = "PAID", transactionId = "MOCK${System.currentTimeMillis()}"),
                    )}
                    // The dialog is hidden only after PAID is stored. completePayment runs last,
                    // using the method and amount captured in payState when the task was built
                    // rather than the current state.
                    viewModel._uiState.update { it.copy(showQrPayDialog = false) }
                    viewModel.completePayment(payState.method, payState.amount)
                } else {
                    // Falls back to a fixed text when the reply has no message field.
                    val msg = confirmJson.get("message")?.asString ?: "模拟到账失败"
                    Log.e(viewModel.TAG, "模拟到账失败: $msg")
                    if (isUnionPay) {
                        // 银联：到账权限受限时本地直接完成
                        Log.i(viewModel.TAG, "银联 mock 到账权限受限，本地直接完成（测试场景）")
                        viewModel._uiState.update { it.copy(
                            qrPayState = it.qrPayState.copy(status = "PAID", transactionId = "MOCK${System.currentTimeMillis()}"),
                        )}
                        viewModel._uiState.update { it.copy(showQrPayDialog = false) }
                        viewModel.completePayment(payState.method, payState.amount)
                    } else {
                        // Non-UnionPay failures keep the dialog open and surface the server
                        // message as the error.
                        viewModel._uiState.update { it.copy(
                            qrPayState = it.qrPayState.copy(status = "ERROR", error = msg),
                        )}
                    }
                }
            } else {
                if (isUnionPay) {
                    // 银联：网络异常也允许本地完成
                    Log.w(viewModel.TAG, "银联 mock 到账网络异常: ${confirmResponse.error}，本地直接完成")
                    viewModel._uiState.update { it.copy(
                        qrPayState = it.qrPayState.copy(status = "PAID", transactionId = "MOCK${System.currentTimeMillis()}"),
                    )}
                    viewModel._uiState.update { it.copy(showQrPayDialog = false) }
                    viewModel.completePayment(payState.method, payState.amount)
                } else {
                    // Uses a fixed text when the failed response carries no error.
                    viewModel._uiState.update { it.copy(
                        qrPayState = it.qrPayState.copy(status = "ERROR", error = confirmResponse.error ?: "网络请求失败"),
                    )}
                }
            }
        } catch (e: Exception) {
            // Logs before branching, so every exception is recorded even when UnionPay goes on to
            // complete locally.
            Log.e(viewModel.TAG, "模拟到账异常", e)
            if (isUnionPay) {
                // 银联：异常也允许本地完成
                Log.w(viewModel.TAG, "银联 mock 到账异常，本地直接完成", e)
                viewModel._uiState.update { it.copy(
                    qrPayState = it.qrPayState.copy(status = "PAID", transactionId = "MOCK${System.currentTimeMillis()}"),
                )}
                viewModel._uiState.update { it.copy(showQrPayDialog = false) }
                viewModel.completePayment(payState.method, payState.amount)
            } else {
                // e.message can be null, so a fixed text stands in.
                viewModel._uiState.update { it.copy(
                    qrPayState = it.qrPayState.copy(status = "ERROR", error = e.message ?: "模拟到账异常"),
                )}
            }
        }
    }
}
