/*
 * Each edit sets both the local search text and the view model's product search to the same
 * string, so they stay equal.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.ui.main.MainViewModel
import com.selvolix.weighingscale.ui.main.updateProductSearch

internal class SearchQueryChange(
    private val viewModel: MainViewModel,
    private val searchQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it; viewModel.updateProductSearch(it)
    }
}
