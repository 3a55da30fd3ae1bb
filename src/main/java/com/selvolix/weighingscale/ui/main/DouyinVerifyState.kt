package com.selvolix.weighingscale.ui.main

/** 抖音团购核销弹窗状态 */
data class DouyinVerifyState(
    val loading: Boolean = false,
    val status: String = "IDLE",
    val code: String = "",
    val message: String = "",
    val title: String = "",
    val amount: String = "",
    val remark: String = "",
    val poiName: String = "",
    val orderId: String = ""
)
