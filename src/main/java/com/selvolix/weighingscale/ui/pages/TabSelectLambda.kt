package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableIntState

/**
 * Selects the tab at [index] in ProductsPage
 */
internal class TabSelectLambda(
    private val index: Int,
    private val state: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Index is not range-checked, so callers must pass a valid tab position.
        state.intValue = index
    }
}
