/*
 * Adapts a no-argument log upload callback to a File-taking one; the file argument is discarded.
 */
package com.selvolix.weighingscale.ui.main

import java.io.File

internal class UploadLogsAction(
    private val onUploadLogs: () -> Unit
) : (java.io.File) -> Unit {
    override fun invoke(file: File) {
        onUploadLogs()
    }
}
