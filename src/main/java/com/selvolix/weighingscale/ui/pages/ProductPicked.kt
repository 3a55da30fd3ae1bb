/*
 * Picking a product stores it, fills in the price and cost as two-decimal text, and moves to step
 * 2.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

private class ProductPicked(
    private val selectedProduct: MutableState<Product?>,
    private val unitPriceText: MutableState<String>,
    private val unitCostText: MutableState<String>,
    private val parts: MutableState<List<PartInput>>,
    private val step: MutableIntState,
) : (Product) -> Unit {
    override fun invoke(p: Product) {
        selectedProduct.value = p
        unitPriceText.value = "%.2f".format(p.price)
        unitCostText.value = "%.2f".format(p.cost)
        // Replaces any earlier parts with a single part named after the product plus 主体, which
        // carries 0.0 and the product price.
        parts.value = listOf(PartInput("${p.name}(主体)", 0.0, p.price))
        step.intValue = 2
    }
}
