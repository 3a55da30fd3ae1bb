/*
 * Shows the product detail dialog for the product held in shared state, with live weight from the
 * caller and settings from UI state. Dismissing clears the dialog flag and the selected product,
 * and clears the view model's selection. Adding to cart goes to the view model, shows a toast and
 * clears the same two states, but does not clear the view model's selection. Printing leaves the
 * dialog open.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.components.ProductDetailDialog
import com.selvolix.weighingscale.ui.components.SideNavItem

internal class MainScreenProductDetailContent(
    private val viewModel: MainViewModel,
    private val context: Context,
    private val selectedProductForDetail: MutableState<Product?>,
    private val uiState: State<MainUiState>,
    private val selectedNavItem: MutableState<SideNavItem>,
    private val showProductDetailDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        weightState: WeightUiState
    ) {
        // Call only while selectedProductForDetail holds a product, since the !! below throws on
        // null; the add-to-cart action is offered only when the product management item is
        // selected.
        ProductDetailDialog(
            product = selectedProductForDetail.value!!,
            currentWeight = weightState.currentWeight,
            isStable = weightState.isWeightStable,
            labelPrinterEnabled = uiState.value.settings.labelPrinterEnabled,
            showAddToCart = selectedNavItem.value == SideNavItem.PRODUCT_MANAGE,
            onDismiss = {
                showProductDetailDialog.value = false
                selectedProductForDetail.value = null
                viewModel.clearSelectedProduct()
            },
            onAddToCart = { product: Product, weight: Double?, quantity: Int ->
                viewModel.addToCart(
                    product = product,
                    weight = weight,
                    quantity = quantity
                )
                Toast.makeText(context, "已添加: ${product.name}", Toast.LENGTH_SHORT).show()
                showProductDetailDialog.value = false
                selectedProductForDetail.value = null
            },
            onWeighAndPrint = { product: Product, weight: Double? ->
                if (product.isWeighted) {
                    // A weighted product needs a positive weight; for example, null or 0.0 shows a
                    // toast instead of printing. The weight is only checked here, and
                    // weighAndPrintLabel receives just the product.
                    if (weight != null && weight > 0) {
                        viewModel.weighAndPrintLabel(product)
                    } else {
                        Toast.makeText(context, "请先称重后再打印价签", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // A product that is not weighted prints its label directly, without any weight
                    // check.
                    viewModel.printProductLabel(product)
                }
            }
        )
    }
}
