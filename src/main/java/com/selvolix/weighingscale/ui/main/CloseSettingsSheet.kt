/*
 * Callback that hides the settings sheet by setting the shared boolean state to false, without
 * calling the view model.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class CloseSettingsSheet(
    val showSettingsSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
    }
}
