/*
 * Renders the exit dialog's cancel button, which only closes the dialog by clearing the shared
 * visibility flag it was given, using the shared cancel label content.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExitCancelButton(
    private val showExitGestureDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        TextButton(onClick = {
            showExitGestureDialog.value = false
        }, content = ComposableSingletonsMainScreen.cancelLabel)
    }
}
