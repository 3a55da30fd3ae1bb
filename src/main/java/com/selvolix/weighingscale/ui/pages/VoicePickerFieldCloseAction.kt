/*
 * Dismiss action that sets the shared open state to false without calling any pick callback.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class VoicePickerFieldCloseAction(
    private val openDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        openDelegate.value = false
    }
}
