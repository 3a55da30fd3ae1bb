/*
 * Empties the password and clears the error together, but ignores the request while verification
 * or drawer opening runs, so pending results stay untouched.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class ClearPasswordAction(
    private val verifying: MutableState<Boolean>,
    private val opening: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val errorMsg: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        if (!verifying.value && !opening.value) {
            password.value = ""
            errorMsg.value = null
        }
    }
}
