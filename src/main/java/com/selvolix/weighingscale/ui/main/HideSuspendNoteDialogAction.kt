/*
 * Closes the suspend-note dialog by clearing its Compose flag; the order is not suspended.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class HideSuspendNoteDialogAction(
    private val showSuspendNoteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSuspendNoteDialog.value = false
    }
}
