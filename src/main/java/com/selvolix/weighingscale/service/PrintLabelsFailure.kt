package com.selvolix.weighingscale.service

/**
 * Reports to the callback that every print method failed.
 */
fun printLabelsFailure(callback: (Boolean, String) -> Unit) {
    // Fixed text: it does not say which channel failed.
    callback(false, "打印失败，请检查：1)USB线是否连接 2)打印机是否开启 3)设置中IP配置是否正确")
}
