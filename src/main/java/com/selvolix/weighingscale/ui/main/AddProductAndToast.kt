/*
 * Product callback that hands the product to the view model's addProduct and then confirms with a
 * short toast.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.widget.Toast
import com.selvolix.weighingscale.data.model.Product

internal class AddProductAndToast(
    private val viewModel: MainViewModel,
    private val context: Context,
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        viewModel.addProduct(product)
        // The toast is shown right after addProduct returns, and no result is checked.
        Toast.makeText(context, "商品添加成功", Toast.LENGTH_SHORT).show()
    }
}
