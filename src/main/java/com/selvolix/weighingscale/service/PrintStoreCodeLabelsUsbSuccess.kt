package com.selvolix.weighingscale.service

/**
 * Reports a successful USB print of store code labels to the callback.
 */
fun printStoreCodeLabelsUsbSuccess(callback: (Boolean, String) -> Unit, labels: List<StoreCodeLabel>) {
    // Count covers every store code label passed; empty gives zero.
    callback(true, "成功打印${labels.size}张店内码标签（数据线）")
}
