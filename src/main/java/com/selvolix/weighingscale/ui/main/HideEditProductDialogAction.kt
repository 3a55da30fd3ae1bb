/*
 * Closes the product-edit dialog using only Compose state owned by the caller, without calling the
 * view model.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

class HideEditProductDialogAction(
    private val showEditProductDialog: MutableState<Boolean>,
    private val editingProduct: MutableState<Product?>
) : () -> Unit {
    override fun invoke() {
        showEditProductDialog.value = false
        // Also drops the product being edited, the same reset UpdateProductHandler does after a
        // save.
        editingProduct.value = null
    }
}
