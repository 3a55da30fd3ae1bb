/*
 * Callback that hides the settings sheet, then runs the upload action supplied by its creator.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

private class UploadLogsAndClose(
    val onUploadLogs: () -> Unit,
    val showSettingsSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false; onUploadLogs()
    }
}
