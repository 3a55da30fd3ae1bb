/*
 * Writes the received flag straight into the shared Compose state for the add-product dialog.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class AddProductDialogHandler(private val showAddProductDialog: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        showAddProductDialog.value = it
    }
}
