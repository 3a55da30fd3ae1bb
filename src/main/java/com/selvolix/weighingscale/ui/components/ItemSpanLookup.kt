/*
 * Adapts a per-item span function to the index-based form a lazy grid asks for, passing the span
 * scope through unchanged along with items[i].
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanLookup<T>(
    private val span: (LazyGridItemSpanScope, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int,
    ): GridItemSpan = span(scope, items[i])
}
