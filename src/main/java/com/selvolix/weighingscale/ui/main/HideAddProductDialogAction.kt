/*
 * Callable that forwards add-product dialog dismissal to hideAddProductDialog.
 */
package com.selvolix.weighingscale.ui.main

/**
 * 隐藏添加商品对话框动作
 */
class HideAddProductDialogAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.hideAddProductDialog()
    }
}
