/*
 * Works like SuspendOrderHandler, but first closes the suspend-note dialog and then hands the note
 * to the view model.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class SuspendOrderWithNoteHandler(
    private val viewModel: MainViewModel,
    private val showSuspendNoteDialog: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(note: String) {
        showSuspendNoteDialog.value = false
        viewModel.suspendOrder(note)
    }
}
