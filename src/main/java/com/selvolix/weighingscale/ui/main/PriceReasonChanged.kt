/*
 * Change handler for the price-reason field that stores the whole TextFieldValue, keeping
 * selection and composition along with the text.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class PriceReasonChanged(
    private val reasonState: MutableState<TextFieldValue>
) : Function1<TextFieldValue, Unit> {
    override fun invoke(it: TextFieldValue) {
        reasonState.value = it
    }
}
