/*
 * Saves an edited product through the view model, then closes the edit dialog, clears the edited
 * product and shows a short toast that names it.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

class UpdateProductHandler(
    private val viewModel: MainViewModel,
    private val context: Context,
    private val showEditProductDialog: MutableState<Boolean>,
    private val editingProduct: MutableState<Product?>
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        viewModel.updateProduct(product)
        // This is the same state reset that HideEditProductDialogAction performs.
        showEditProductDialog.value = false
        editingProduct.value = null
        Toast.makeText(context, "商品已更新: ${product.name}", Toast.LENGTH_SHORT).show()
    }
}
