/*
 * Same pattern for the suspend dialog: true shows it and false hides it, by a direct write.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

private class SetSuspendDialogVisible(
    private val showSuspendDialogState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        showSuspendDialogState.value = visible
    }
}
