/*
 * Checks the stock-in form and then sends the request, either for a chosen product or for a
 * barcode. A chosen product takes priority over the barcode, and both paths share one callback
 * built from the dialog's state.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

internal class StockInDialogConfirm(
    private val target: Product?,
    private val onStockInProduct: (Product, Int, (Boolean, String?) -> Unit) -> Unit,
    private val onStockIn: (String, Int, (Boolean, String?) -> Unit) -> Unit,
    private val quantity: MutableState<String>,
    private val message: MutableState<String>,
    private val barcode: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val onSearchName: (String) -> Unit,
    private val nameQuery: MutableState<String>,
    private val selected: MutableState<Product?>
) : () -> Unit {
    override fun invoke() {
        // Blank or non-integer text such as "2.5" gives null here and is rejected, just like zero
        // or a negative count.
        val qty = quantity.value.toIntOrNull()
        if (qty == null || qty <= 0) {
            message.value = "请输入有效的进货数量"
        } else {
            val selectedProduct = target
            if (selectedProduct == null && barcode.value.isBlank()) {
                message.value = "请扫描条码，或输入商品名称/条码查找"
            } else {
                // Set before dispatch so the button label switches, and loading is also passed
                // into the callback.
                loading.value = true
                val callback = stockInDialogCallback(onSearchName, loading, message, barcode, nameQuery, quantity, selected)
                if (selectedProduct != null) {
                    onStockInProduct(selectedProduct, qty, callback)
                } else {
                    // Only the barcode path trims, so surrounding spaces never reach the lookup.
                    onStockIn(barcode.value.trim(), qty, callback)
                }
            }
        }
    }
}
