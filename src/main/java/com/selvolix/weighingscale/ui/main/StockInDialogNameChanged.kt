/*
 * Handles edits to the name field: every change stores the new text and clears any selected
 * product.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

internal class StockInDialogNameChanged(
    private val onSearchName: (String) -> Unit,
    private val nameQuery: MutableState<String>,
    private val selected: MutableState<Product?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        nameQuery.value = value
        selected.value = null
        // Only a blank entry starts a search here, and it does so with an empty query.
        if (value.isBlank()) {
            onSearchName("")
        }
    }
}
