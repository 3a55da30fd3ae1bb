/*
 * Calls openUniversalSync in the caller's coroutine context, then passes its success flag and
 * message to the callback on Main.
 */
package com.selvolix.weighingscale.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CashBoxController.openCashBoxUniversal(context: Context, callback: (Boolean, String) -> Unit) {
    val (ok, msg) = openUniversalSync(context)
    withContext(Dispatchers.Main) { callback(ok, msg) }
}
