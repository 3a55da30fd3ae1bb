/*
 * Removes the last password character unless verification or drawer opening is in progress; an
 * empty password stays empty.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class BackspaceAction(
    private val verifying: MutableState<Boolean>,
    private val opening: MutableState<Boolean>,
    private val password: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        if (!verifying.value && !opening.value) {
            password.value = password.value.dropLast(1)
        }
    }
}
