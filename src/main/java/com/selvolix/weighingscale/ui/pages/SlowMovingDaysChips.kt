/*
 * Renders three day-range chips in a row. They share one mutable integer state: tapping a chip
 * writes its day count, and every chip rereads it to decide its highlight.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 近7/30/90天 chip 行：当前选中的那个 FilterChip selected=true 高亮。 */
@Composable
internal fun LazyItemScope.SlowMovingDaysChips(days: MutableIntState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A state value other than 7, 30 or 90 leaves no chip selected, since nothing here rejects
        // it.
        listOf(7, 30, 90).forEach { d ->
            FilterChip(
                selected = days.intValue == d,
                onClick = { days.intValue = d },
                label = { Text("近${d}天", fontSize = 13.sp) },
            )
        }
    }
}
