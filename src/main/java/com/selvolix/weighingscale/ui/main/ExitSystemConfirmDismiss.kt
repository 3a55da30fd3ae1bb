/*
 * Dismiss handler: clears the shared flag to hide the exit dialog and does not exit.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class ExitSystemConfirmDismiss(
    private val showExitSystemConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitSystemConfirm.value = false
    }
}
