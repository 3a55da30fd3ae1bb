/*
 * Runs testAllCommandsSync in the caller's coroutine context, then passes the single TestResult to
 * the callback on the main thread.
 */
package com.selvolix.weighingscale.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CashBoxController.testAllCommands(context: Context, callback: (CashBoxController.TestResult) -> Unit) {
    val result = testAllCommandsSync(context)
    withContext(Dispatchers.Main) { callback(result) }
}
