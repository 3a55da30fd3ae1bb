/*
 * Confirm handler for the exit dialog: it hides the dialog first, then runs the exit callback.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class ExitSystemConfirmAction(
    private val onExitSystem: (() -> Unit)?,
    private val showExitSystemConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitSystemConfirm.value = false
        // With a null callback, confirming only closes the dialog.
        onExitSystem?.invoke()
    }
}
