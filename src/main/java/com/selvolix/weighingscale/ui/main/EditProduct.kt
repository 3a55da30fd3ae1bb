/*
 * Product callback that opens the edit dialog for the given product by writing two shared Compose
 * states.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

private class EditProduct(
    private val editingProductState: MutableState<Product?>,
    private val showEditProductDialogState: MutableState<Boolean>,
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        editingProductState.value = product
        // This class only raises the flag and never lowers it.
        showEditProductDialogState.value = true
    }
}
