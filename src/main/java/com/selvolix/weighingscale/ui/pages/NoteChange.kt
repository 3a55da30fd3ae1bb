/*
 * Text-change callback that copies each edited note string into its state holder.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class NoteChange(
    private val noteState: MutableState<String>
): (String) -> Unit {
    override fun invoke(value: String) {
        noteState.value = value
    }
}
