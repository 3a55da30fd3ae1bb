/*
 * A no-argument callback that empties the collected logs, reloads the logs state through
 * refreshLogs so the list matches, then hides the dialog.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.service.AppLogCollector

internal class ClearLogsAction(
    private val logs: MutableState<List<AppLogCollector.LogEntry>>,
    private val showClearDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        AppLogCollector.clearLogs()
        refreshLogs(logs)
        showClearDialog.value = false
    }
}
