/*
 * Text-change callback that writes each new name text into the state read by the confirm action.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class ParseResultCardEditNameLambda(
    private val editNameDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        editNameDelegate.value = it
    }
}
