/*
 * When invoked, sets the supplied switch-account confirmation state to true, so Compose code that
 * reads that state recomposes.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

private class ShowSwitchAccountConfirmAction(
    private val showSwitchAccountConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSwitchAccountConfirm.value = true
    }
}
