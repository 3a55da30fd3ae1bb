package com.selvolix.weighingscale.service

/**
 * Reports a successful network print of store code labels to the callback.
 */
fun printStoreCodeLabelsNetworkSuccess(callback: (Boolean, String) -> Unit, labels: List<StoreCodeLabel>) {
    // Same count rule as the USB message; only the channel differs.
    callback(true, "成功打印${labels.size}张店内码标签（网络）")
}
