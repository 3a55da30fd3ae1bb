package com.selvolix.weighingscale

/**
 * Triggers MainActivity.uploadLogsToServer when invoked as a no-argument callback.
 */
internal class UploadLogsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.uploadLogsToServer()
    }
}
