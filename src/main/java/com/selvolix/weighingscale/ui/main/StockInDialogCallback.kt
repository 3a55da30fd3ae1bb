/*
 * Returns the completion callback for a stock-in request. It always stops loading and shows the
 * message, with null shown as empty text. The form is reset only on success.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

import com.selvolix.weighingscale.data.model.Product

internal fun stockInDialogCallback(
    onSearchName: (String) -> Unit,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
    barcode: MutableState<String>,
    nameQuery: MutableState<String>,
    quantity: MutableState<String>,
    selected: MutableState<Product?>,
): (Boolean, String?) -> Unit = { success, msg ->
    loading.value = false
    message.value = msg.orEmpty()
    if (success) {
        // Clearing the inputs and the selection, then searching with an empty name, readies the
        // dialog for the next product entry.
        barcode.value = ""
        nameQuery.value = ""
        quantity.value = ""
        selected.value = null
        onSearchName.invoke("")
    }
}
