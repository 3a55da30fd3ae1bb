/*
 * Draws three filter chips for choosing a time range and writes the tapped chip's index into
 * caller-owned state.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

// range holds the index of the selected chip in the list below.
@Composable
internal fun LazyItemScope.PromotionEffectTabRangeChips(range: MutableIntState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Index follows list order, so 0 is today, 1 yesterday, 2 last 30 days; reordering labels
        // changes stored meanings.
        listOf("今日", "昨日", "近30天").forEachIndexed { i, t ->
            FilterChip(
                selected = range.intValue == i,
                onClick = remember(i) { { range.intValue = i } },
                label = { Text(t) },
            )
        }
    }
}
