/*
 * Text-change callback that writes each new category text into the state read by the confirm
 * action.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class ParseResultCardEditCategoryLambda(
    private val editCategoryDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        editCategoryDelegate.value = it
    }
}
