/*
 * Fills a lazy column with one Step1SearchItem row per search result. Every row shares the same
 * list, callback and selection.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

import com.selvolix.weighingscale.data.model.Product

internal class Step1SearchList(
    private val results: List<Product>,
    private val onSelect: (Product) -> Unit,
    private val selected: Product?,
) : LazyListScope.() -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val itemContent: @Composable LazyItemScope.(Int) -> Unit = Step1SearchItem(results, onSelect, selected)
        // The row count is results.size, so every index passed to a row is valid for results.
        lazyColumn.items(results.size, itemContent = itemContent)
    }
}
