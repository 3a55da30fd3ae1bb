/*
 * Renders the log page's top-bar action buttons as a RowScope extension, so it must be called from
 * inside a row, such as an app bar's actions slot. Each button either calls a helper or changes
 * one of the MutableState values the caller passes in. The page that owns those values reads them
 * to show dialogs or to follow new entries, so the state is shared with this class rather than
 * owned by it. Export runs in the supplied coroutine scope and follows that scope's lifetime.
 */
package com.selvolix.weighingscale.ui.pages

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.selvolix.weighingscale.service.AppLogCollector

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogViewPageTopBarActions(
    private val scope: CoroutineScope,
    private val context: Context,
    private val logs: MutableState<List<AppLogCollector.LogEntry>>,
    private val autoScroll: MutableState<Boolean>,
    private val showClearDialog: MutableState<Boolean>,
    private val showUploadDialog: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        IconButton(
            onClick = { refreshLogs(logs) }
        ) {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = null
            )
        }

        // Flips the shared flag in place; the icon below reads the same state, so it updates on
        // the next recomposition.
        IconButton(
            onClick = { autoScroll.value = !autoScroll.value }
        ) {
            // Shows Pause while auto-scroll is on and PlayArrow while it is off, so the icon shows
            // what a tap will do.
            Icon(
                imageVector = if (autoScroll.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (autoScroll.value) "\u6682\u505c\u81ea\u52a8\u6eda\u52a8" else "\u5f00\u542f\u81ea\u52a8\u6eda\u52a8"
            )
        }

        // Only raises the flag; nothing is cleared on this tap.
        IconButton(
            onClick = { showClearDialog.value = true }
        ) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null
            )
        }

        IconButton(
            onClick = { showUploadDialog.value = true }
        ) {
            Icon(
                imageVector = Icons.Default.CloudUpload,
                contentDescription = null
            )
        }

        // Launches exportLogs as a coroutine so the click handler returns at once instead of
        // waiting for the export.
        IconButton(
            onClick = {
                scope.launch {
                    exportLogs(context)
                }
            }
        ) {
            Icon(
                imageVector = Icons.Default.Share,
                contentDescription = null
            )
        }
    }
}
