/*
 * Draws one Material 3 tab for a product category. The tab is marked selected from the flag it is
 * given, and a tap passes the category's name to the callback.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import com.selvolix.weighingscale.data.model.ProductCategory

/**
 * Category tab in [CategoryTabBar].
 */
internal class CategoryTabItem(private val isSelected: Boolean, private val onSelect: (String) -> Unit, private val category: com.selvolix.weighingscale.data.model.ProductCategory) {

    @Composable
    operator fun invoke() {
        // The label is built and invoked with the same selection flag, so the tab and its label
        // stay in step.
        Tab(
            selected = isSelected,
            onClick = { onSelect(category.name) },
            text = { CategoryTabLabel(category = category, isSelected = isSelected)() }
        )
    }
}
