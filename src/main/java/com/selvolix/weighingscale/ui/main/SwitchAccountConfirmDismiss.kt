/*
 * Dismiss handler: clears the shared flag to hide the switch-account dialog, leaving the current
 * account as it is.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class SwitchAccountConfirmDismiss(
    private val showSwitchAccountConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSwitchAccountConfirm.value = false
    }
}
