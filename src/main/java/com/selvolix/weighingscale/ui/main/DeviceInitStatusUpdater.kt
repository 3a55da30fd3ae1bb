/*
 * Device-init callback that logs the flag and message, then shows the message as UI status text
 * whether or not the flag reports success.
 */
package com.selvolix.weighingscale.ui.main

import android.util.Log
import kotlinx.coroutines.flow.update

internal class DeviceInitStatusUpdater(private val viewModel: MainViewModel) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        Log.d(viewModel.TAG, "Device init: $success - $msg")
        viewModel._uiState.update { it.copy(statusMessage = msg) }
    }
}
