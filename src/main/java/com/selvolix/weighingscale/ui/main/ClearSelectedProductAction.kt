/*
 * Wraps the view model's clearSelectedProduct call in a no-argument lambda.
 */
package com.selvolix.weighingscale.ui.main

private fun ClearSelectedProductAction(viewModel: MainViewModel): () -> Unit = {
    viewModel.clearSelectedProduct()
}
