/*
 * Calls openViaUsbPrinterSync on the caller's dispatcher and reports its success flag and message
 * back on the main thread.
 */
package com.selvolix.weighingscale.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CashBoxController.openViaUsbPrinter(context: Context, callback: (Boolean, String) -> Unit) {
    val (ok, msg) = openViaUsbPrinterSync(context)
    withContext(Dispatchers.Main) { callback(ok, msg) }
}
