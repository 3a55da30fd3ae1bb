package com.selvolix.weighingscale.ui.main

/**
 * 聚合收款码信息.
 */
data class AggregateQrCode(
    val payway: String = "",
    val paywayName: String = "",
    val qrCode: String = ""
)
