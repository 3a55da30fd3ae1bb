/*
 * String callback that hands the query to the view model's updateProductSearch.
 */
package com.selvolix.weighingscale.ui.main

private class UpdateProductSearch(
    private val viewModel: MainViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.updateProductSearch(query)
}
