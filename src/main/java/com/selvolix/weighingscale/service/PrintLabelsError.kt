package com.selvolix.weighingscale.service

/**
 * Reports an exception raised while printing labels to the callback.
 */
fun printLabelsError(callback: (Boolean, String) -> Unit, e: Exception) {
    // A null exception message appears in the text as "null".
    callback(false, "打印异常: ${e.message}")
}
