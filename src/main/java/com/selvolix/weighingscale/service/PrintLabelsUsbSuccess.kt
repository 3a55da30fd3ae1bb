package com.selvolix.weighingscale.service

/**
 * Reports a successful USB print of price labels to the callback.
 */
fun printLabelsUsbSuccess(callback: (Boolean, String) -> Unit, labels: List<PriceLabel>) {
    // Count covers every label passed; an empty list reports zero.
    callback(true, "成功打印${labels.size}张价签（数据线）")
}
