/*
 * Runs the synchronous open in the caller's context, then delivers its success flag and message on
 * Main.
 */
package com.selvolix.weighingscale.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CashBoxController.openCashBox(context: Context, callback: (Boolean, String) -> Unit) {
    val (ok, msg) = openCashBoxSync(context)
    withContext(Dispatchers.Main) { callback(ok, msg) }
}
