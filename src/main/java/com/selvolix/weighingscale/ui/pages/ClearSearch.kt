/*
 * Empties the local search text and also resets the view model's product search with an empty
 * query, so the two stay the same.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.ui.main.MainViewModel
import com.selvolix.weighingscale.ui.main.updateProductSearch

internal class ClearSearch(
    private val viewModel: MainViewModel,
    private val searchQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        searchQuery.value = ""; viewModel.updateProductSearch("")
    }
}
