/*
 * Function object that hides the clear dialog by setting its shared state flag to false.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class ClearDialogDismiss(
    private val showClearDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClearDialog.value = false
    }
}
