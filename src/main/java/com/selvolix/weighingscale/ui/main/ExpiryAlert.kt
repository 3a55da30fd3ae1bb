package com.selvolix.weighingscale.ui.main

/**
 * 临期/过期商品提醒条目
 */
data class ExpiryAlert(
    val productName: String = "",
    val warnLevel: Int = 0,
    val warnLabel: String = "",
    val expired: Boolean = false,
    val expiryDate: String = "",
    val productionDate: String = ""
)
