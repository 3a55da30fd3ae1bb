/*
 * Writes the product before raising the flag that shows the detail dialog, whose content reads
 * that product with !!, and tells the view model last.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

// 商品选中回调：打开详情弹窗并同步到 ViewModel。
internal class MainScreenProductSelect(
    private val viewModel: MainViewModel,
    private val selectedProductForDetail: MutableState<Product?>,
    private val showProductDetailDialog: MutableState<Boolean>
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        selectedProductForDetail.value = product
        showProductDetailDialog.value = true
        viewModel.selectProduct(product)
    }
}
