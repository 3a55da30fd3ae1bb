package com.selvolix.weighingscale.service

/**
 * Reports a successful network print of price labels to the callback.
 */
fun printLabelsNetworkSuccess(callback: (Boolean, String) -> Unit, labels: List<PriceLabel>) {
    // Same count rule as the USB message; only the channel differs.
    callback(true, "成功打印${labels.size}张价签（网络）")
}
