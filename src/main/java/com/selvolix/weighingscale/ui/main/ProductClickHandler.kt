/*
 * Builds a product tap handler: a stable positive weight in w adds the product and clears the
 * selection, otherwise a toast asks to wait or to weigh first.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.widget.Toast

import com.selvolix.weighingscale.data.model.Product

internal fun ProductClickHandler(
    w: WeightUiState,
    viewModel: MainViewModel,
    context: Context
): (Product) -> Unit = { product ->
    when {
        w.currentWeight > 0 && w.isWeightStable -> {
            viewModel.addToCart(product, w.currentWeight)
            viewModel.clearSelectedProduct()
        }
        w.currentWeight > 0 -> {
            Toast.makeText(context, "请等待秤稳定后再添加", Toast.LENGTH_SHORT).show()
        }
        else -> {
            Toast.makeText(context, "请先放上商品进行称重", Toast.LENGTH_SHORT).show()
        }
    }
}
