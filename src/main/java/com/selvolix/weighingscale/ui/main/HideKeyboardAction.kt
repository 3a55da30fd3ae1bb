/*
 * Hides the software keyboard when a controller exists and marks the shared visibility flag false
 * even when the controller is null.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class HideKeyboardAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val keyboardVisible: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        keyboardController?.hide()
        keyboardVisible.value = false
    }
}
