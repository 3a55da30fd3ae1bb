/*
 * Text-change callback that writes each new unit text into the state read by the confirm action.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class ParseResultCardEditUnitLambda(
    private val editUnitDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        editUnitDelegate.value = it
    }
}
