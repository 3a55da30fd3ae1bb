/*
 * Callback that hides the settings sheet and then logs out through the view model, in that order.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class LogoutAndClose(
    val viewModel: MainViewModel,
    val showSettingsSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false; viewModel.logout()
    }
}
