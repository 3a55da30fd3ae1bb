/*
 * Text-field change handler that stores each edited cost string, unparsed, in shared state.
 */
package com.selvolix.weighingscale.ui.products

import androidx.compose.runtime.MutableState

internal class ProductEditDialogCostChange(
    private val cost: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        cost.value = it
    }
}
