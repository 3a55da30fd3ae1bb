/*
 * Confirm handler for the switch-account dialog: it hides the dialog first, then runs the switch
 * callback.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class SwitchAccountConfirmAction(
    private val onSwitchAccount: (() -> Unit)?,
    private val showSwitchAccountConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSwitchAccountConfirm.value = false
        // With a null callback, confirming only closes the dialog and keeps the current account.
        onSwitchAccount?.invoke()
    }
}
