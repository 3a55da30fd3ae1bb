/*
 * Only records that the keyboard is hidden; it does not ask anything to hide it.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class KeyboardHiddenAction(
    private val keyboardVisible: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        keyboardVisible.value = false
    }
}
