/*
 * Handles edits to the barcode text: stores the trimmed input and clears the selected product, so
 * a previous pick never survives an edit.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

internal class StockInDialogBarcodeChange(
    private val barcode: MutableState<String>,
    private val selected: MutableState<Product?>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        barcode.value = it.trim()
        selected.value = null
    }
}
