/*
 * Text-change callback that writes the raw item-list text, unparsed, into its state holder.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class ItemsTextChange(
    private val itemsTextState: MutableState<String>
): (String) -> Unit {
    override fun invoke(value: String) {
        itemsTextState.value = value
    }
}
