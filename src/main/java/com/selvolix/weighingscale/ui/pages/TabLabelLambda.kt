/*
 * Renders one tab title by comparing its index with a shared MutableIntState that TabSelectLambda
 * writes, so selecting a tab restyles its label.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Tab title in ProductsPage, highlighted when its tab is selected
 */
internal class TabLabelLambda(
    private val index: Int,
    private val title: String,
    private val state: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // Reading intValue during composition makes this label recompose when the selection
        // changes; an index no tab sets never highlights.
        val isActive = state.intValue == index
        Text(
            title,
            color = if (isActive) BrandRed else PosColor.ink600,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
