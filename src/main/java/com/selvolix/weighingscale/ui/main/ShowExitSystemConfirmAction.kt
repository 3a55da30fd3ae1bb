/*
 * When invoked, sets the supplied exit-system confirmation state to true and never sets it back to
 * false.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

private class ShowExitSystemConfirmAction(
    private val showExitSystemConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExitSystemConfirm.value = true
    }
}
