/*
 * Renders the exit dialog's confirm button; a click first clears the shared dialog visibility
 * flag, then runs the supplied exit callback, so the dialog is already closed when exit handling
 * starts.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExitConfirmButton(
    private val onExitSystem: () -> Unit,
    private val showExitGestureDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        TextButton(onClick = {
            showExitGestureDialog.value = false
            onExitSystem()
        }, content = ComposableSingletonsMainScreen.exitLabel)
    }
}
