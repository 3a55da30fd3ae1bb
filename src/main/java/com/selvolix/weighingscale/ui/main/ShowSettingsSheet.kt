/*
 * No-arg callback that sets the settings sheet flag to true and never resets it.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class ShowSettingsSheet(
    private val showSettingsSheetState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettingsSheetState.value = true
    }
}
