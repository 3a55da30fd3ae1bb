/*
 * Callback that closes the exit gesture dialog by setting its shared visibility flag to false.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class HideExitGestureDialogAction(
    private val showExitGestureDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExitGestureDialog.value = false
    }
}
