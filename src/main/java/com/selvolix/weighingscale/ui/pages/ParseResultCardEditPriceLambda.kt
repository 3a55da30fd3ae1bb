/*
 * Text-change callback that stores the raw price text unchecked, because the confirm action does
 * the number parsing.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class ParseResultCardEditPriceLambda(
    private val editPriceDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        editPriceDelegate.value = it
    }
}
