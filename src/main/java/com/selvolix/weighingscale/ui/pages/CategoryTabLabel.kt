/*
 * Draws a category tab's text as the name followed by the product count in parentheses, styled by
 * whether the tab is selected.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.ProductCategory
import com.selvolix.weighingscale.ui.theme.PosColor

internal class CategoryTabLabel(private val category: ProductCategory, private val isSelected: Boolean) {
    @Composable
    operator fun invoke() {
        // For example, name Fruit with productCount 5 reads "Fruit(5)", with no space before the
        // parenthesis.
        val text = "${category.name}(${category.productCount})"
        // Selected tabs use BrandRed and SemiBold, others PosColor.ink600 and Normal, all at 13sp.
        Text(text = text, color = if (isSelected) BrandRed else PosColor.ink600, fontSize = 13.sp, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
