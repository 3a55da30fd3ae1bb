/*
 * Callback that closes the settings sheet first and then calls switchAccount on the view model.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class SwitchAccountAndClose(
    val viewModel: MainViewModel,
    val showSettingsSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false; viewModel.switchAccount()
    }
}
