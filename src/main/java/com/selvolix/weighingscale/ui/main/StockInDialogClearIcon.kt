/*
 * Draws a clear button for the product name field that empties the query, drops the selected
 * product and reports an empty search.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

@Composable
internal fun StockInDialogClearIcon(
    onSearchName: (String) -> Unit,
    nameQuery: MutableState<String>,
    selected: MutableState<Product?>
) {
    // The button exists only while the query is non-empty, so a blank field shows no icon.
    if (nameQuery.value.isNotEmpty()) {
        IconButton(onClick = {
            nameQuery.value = ""
            selected.value = null
            onSearchName("")
        }) {
            Icon(Icons.Default.Clear, contentDescription = "清除")
        }
    }
}
