/*
 * Applies a product picked from the search results. It becomes the selection, fills the barcode
 * and name fields, clears the search and shows a prompt for the quantity.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

private class StockInDialogSelectProduct(
    private val product: Product,
    private val onSearchName: (String) -> Unit,
    private val selected: MutableState<Product?>,
    private val barcode: MutableState<String>,
    private val skipSearchOnce: MutableState<Boolean>,
    private val nameQuery: MutableState<String>,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selected.value = product
        barcode.value = product.barcode
        // Suppress the search that the barcode change would otherwise trigger
        skipSearchOnce.value = true
        nameQuery.value = product.name
        // Reports an empty query even though the name field now holds the product name.
        onSearchName("")
        message.value = "已选择：${product.name}，请输入进货数量"
    }
}
