/*
 * Sets the shared Compose MutableState<Boolean> it was given to false on each call; it never
 * touches MainViewModel.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class HideSuspendDialogAction(
    private val showSuspendDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showSuspendDialog.value = false
    }
}
