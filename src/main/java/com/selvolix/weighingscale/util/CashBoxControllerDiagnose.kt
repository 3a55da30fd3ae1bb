/*
 * Builds the report in the caller's coroutine context, then hands the finished text to the
 * callback on the main thread.
 */
package com.selvolix.weighingscale.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CashBoxController.diagnose(context: Context, callback: (String) -> Unit) {
    val report = buildDiagnosticReport(context)
    withContext(Dispatchers.Main) { callback(report) }
}
