/*
 * A no-argument callback that closes the upload dialog first, then passes the collector's log file
 * to onUploadLog.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.service.AppLogCollector
import java.io.File

internal class UploadLogAction(
    private val onUploadLog: (File) -> Unit,
    private val showUploadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showUploadDialog.value = false
        // If getLogFile returns null, onUploadLog is not called.
        AppLogCollector.getLogFile()?.let(onUploadLog)
    }
}
