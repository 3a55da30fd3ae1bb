/*
 * Only ever sets the suspend-note dialog state to true and never sets it back to false.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class ShowSuspendNoteHandler(private val showSuspendNoteDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showSuspendNoteDialog.value = true }
}
