/*
 * Holds one immutable snapshot of scan-to-pay state; the defaults describe an idle WeChat payment
 * of 0.0 waiting for a scan, and a change means building a new instance, for example with copy().
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.PaymentMethod

data class ScanPayState(
    val loading: Boolean = false,
    val method: PaymentMethod = PaymentMethod.WECHAT,
    val amount: Double = 0.0,
    val status: String = "WAITING_SCAN",
    val outTradeNo: String = "",
    val channel: String = "",
    val mock: Boolean = false,
    val transactionId: String = "",
    val error: String = "",
    val lastAuthCode: String = ""
)
