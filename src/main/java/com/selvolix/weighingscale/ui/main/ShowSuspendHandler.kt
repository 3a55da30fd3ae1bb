/*
 * Only ever sets the suspend-dialog state to true and never clears it.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class ShowSuspendHandler(private val showSuspendDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showSuspendDialog.value = true }
}
