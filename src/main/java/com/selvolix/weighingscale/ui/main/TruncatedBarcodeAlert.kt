package com.selvolix.weighingscale.ui.main

/**
 * 条码截断提醒：商品名、条码及期望长度。
 */
data class TruncatedBarcodeAlert(
    val productName: String = "",
    val barcode: String = "",
    val expectedLen: Int = 0
)
