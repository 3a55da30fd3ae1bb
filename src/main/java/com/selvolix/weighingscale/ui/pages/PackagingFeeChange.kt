/*
 * Text-change callback that writes the packaging fee text, unparsed, into its state holder.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class PackagingFeeChange(
    private val packagingFeeState: MutableState<String>
): (String) -> Unit {
    override fun invoke(value: String) {
        packagingFeeState.value = value
    }
}
