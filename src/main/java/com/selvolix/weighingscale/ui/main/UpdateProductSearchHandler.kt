/*
 * Forwards each product search query string unchanged to the view model's updateProductSearch
 * method.
 */
package com.selvolix.weighingscale.ui.main

class UpdateProductSearchHandler(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.updateProductSearch(query)
    }
}
