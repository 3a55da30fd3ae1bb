/*
 * Keeps only the digits of the sort-order input before storing it, so "1a2-" becomes "12".
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class CategorySortOrderChange(private val sortOrder: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        sortOrder.value = it.filter { c -> c.isDigit() }
    }
}
