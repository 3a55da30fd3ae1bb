/*
 * Callable that hides the date picker and leaves the production date untouched.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class CloseDatePickerAction(
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowDatePicker(showDatePicker, false)
    }
}
