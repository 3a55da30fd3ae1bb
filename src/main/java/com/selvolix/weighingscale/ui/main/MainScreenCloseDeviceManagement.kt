/*
 * Callable that hides the device-management view by setting its shared flag to false.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class MainScreenCloseDeviceManagement(
    private val showDeviceManagement: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeviceManagement.value = false
    }
}
