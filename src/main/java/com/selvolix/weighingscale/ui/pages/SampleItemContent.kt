/*
 * Draws the row at an index by looking up that product in items and passing it to
 * SampleProductItem; an index outside items throws.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SampleItemContent(
    private val items: List<SampleProductInfo>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        SampleProductItem(this.items.get(index))
    }
}
