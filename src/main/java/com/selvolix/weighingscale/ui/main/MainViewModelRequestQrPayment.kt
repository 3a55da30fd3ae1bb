/*
 * Creates a QR payment order on the backend and writes the outcome into the view model's QR
 * payment state. The bank and aggregate flags pick one of three endpoints. The JSON reply is read
 * with fallbacks between camelCase and snake_case keys. On success the customer display is updated
 * and polling starts. Each failure path (business code, transport or exception) clears loading and
 * sets status ERROR with a message.
 */
package com.selvolix.weighingscale.ui.main

import android.util.Log
import com.google.gson.JsonParser
import com.selvolix.weighingscale.data.model.PaymentMethod
import java.util.UUID
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.requestQrPayment(
    isBank: Boolean,
    safeAmount: Double,
    isSqb: Boolean,
    methodStr: String,
    method: PaymentMethod
) {
    try {
        // Bank wins when both flags are set. Each branch sends a fresh random order id, keyed
        // order_no for bank and orderId otherwise, and only the plain prepay path sends methodStr.
        val (path, body) = when {
            isBank -> "/api/payment/bank/create" to mapOf(
                "order_no" to UUID.randomUUID().toString(),
                "amount" to safeAmount,
                "subject" to "门店收银台收款",
                "channels" to "unionpay",
                "source" to "cashier-app"
            )
            isSqb -> "/api/payment/cashier/prepay-aggregate" to mapOf(
                "orderId" to UUID.randomUUID().toString(),
                "amount" to safeAmount
            )
            else -> "/api/payment/cashier/prepay" to mapOf(
                "orderId" to UUID.randomUUID().toString(),
                "amount" to safeAmount,
                "method" to methodStr
            )
        }

        val response = networkClient.post(path, body)

        if (response.success && response.data != null) {
            val payload = JsonParser.parseString(response.data).asJsonObject
            val bizCode = payload.get("code")?.asInt
            // Transport success only means the call went through. The business result is the code
            // field inside the JSON body, and only 200 counts as success.
            if (bizCode == 200) {
                val dataObj = payload.getAsJsonObject("data")
                // Bank replies name the order cashier_no or order_no, the others outTradeNo or
                // out_trade_no. A missing id becomes an empty string, which is still passed on to
                // polling.
                val orderNo = if (isBank) {
                    dataObj?.get("cashier_no")?.asString
                        ?: dataObj?.get("order_no")?.asString
                        ?: ""
                } else {
                    dataObj?.get("outTradeNo")?.asString
                        ?: dataObj?.get("out_trade_no")?.asString
                        ?: ""
                }
                val qrContent = dataObj?.get("qrContent")?.asString
                    ?: dataObj?.get("qr_content")?.asString
                    ?: ""
                val payUrl = dataObj?.get("payUrl")?.asString
                    ?: dataObj?.get("pay_url")?.asString
                    ?: ""
                val isMock = dataObj?.get("mock")?.asBoolean ?: false
                val channel = dataObj?.get("channel")?.asString ?: ""
                val expSeconds = dataObj?.get("expiresIn")?.asInt
                    ?: dataObj?.get("expires_in")?.asInt
                    ?: 300
                // Expiry defaults to 300 seconds when absent. For example, 120 gives now plus
                // 120000 ms, while zero or a negative value leaves expiresAt at 0.
                val expiresAt = if (expSeconds > 0) System.currentTimeMillis() + expSeconds * 1000L else 0L

                val aggCodes = mutableListOf<AggregateQrCode>()
                // The codes array is read only for the aggregate endpoint, and entries missing a
                // field keep empty strings.
                if (isSqb) {
                    val codesNode = dataObj?.getAsJsonArray("codes")
                    codesNode?.forEach { elem ->
                        val obj = elem.asJsonObject
                        aggCodes.add(
                            AggregateQrCode(
                                payway = obj.get("payway")?.asString ?: "",
                                paywayName = obj.get("paywayName")?.asString ?: "",
                                qrCode = obj.get("qrCode")?.asString ?: ""
                            )
                        )
                    }
                }

                // Prefers the top-level QR content, then the first aggregate code with a non-empty
                // qrCode, then the pay URL. If all are empty, the state holds an empty string.
                val displayQr = qrContent.ifEmpty { aggCodes.firstOrNull { it.qrCode.isNotEmpty() }?.qrCode ?: "" }
                // Fall back to the pay URL when no QR content is available
                val qrToShow = if (displayQr.isNotEmpty()) displayQr else payUrl

                _uiState.update {
                    it.copy(qrPayState = it.qrPayState.copy(
                        loading = false,
                        outTradeNo = orderNo,
                        qrContent = qrToShow,
                        status = "PENDING",
                        mock = isMock,
                        channel = channel,
                        expiresAt = expiresAt,
                        expiresIn = expSeconds,
                        aggregateCodes = aggCodes
                    ))
                }
                Log.i(TAG, "收款单创建成功: $orderNo mock=$isMock channel=$channel isBank=$isBank aggCodes=${aggCodes.size} expiresIn=${expSeconds}s")

                // An aggregate reply with codes shows every code on the customer display.
                // Otherwise a single QR is shown only when there is something to show.
                if (isSqb && aggCodes.isNotEmpty()) {
                    updateCustomerDisplayForAggregate(aggCodes, safeAmount)
                } else if (qrToShow.isNotEmpty()) {
                    updateCustomerDisplayForPayment(qrToShow, toPaymentType(method))
                }

                // The polling window is the expiry plus 30 seconds, so 330 for the default 300.
                pollQrPayment(orderNo, method, safeAmount, expSeconds + 30)
            } else {
                // A non-200 business code keeps the server message, or a default failure text when
                // none is given.
                val msg = payload.get("message")?.asString ?: "下单失败"
                Log.e(TAG, "扫码下单失败: $msg")
                _uiState.update {
                    it.copy(qrPayState = it.qrPayState.copy(loading = false, error = msg, status = "ERROR"))
                }
            }
        } else {
            Log.e(TAG, "扫码下单网络错误: ${response.error}")
            _uiState.update {
                it.copy(qrPayState = it.qrPayState.copy(loading = false, error = response.error ?: "网络请求失败", status = "ERROR"))
            }
        }
    } catch (e: Exception) {
        // Malformed JSON or a payload that is not an object also lands here, so loading is still
        // cleared.
        Log.e(TAG, "扫码下单异常", e)
        _uiState.update {
            it.copy(qrPayState = it.qrPayState.copy(loading = false, error = e.message ?: "下单异常", status = "ERROR"))
        }
    }
}
