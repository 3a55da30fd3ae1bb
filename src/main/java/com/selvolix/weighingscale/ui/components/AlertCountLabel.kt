/*
 * Renders the unresolved alert count from an observed AlertState as small white padded text.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

// 未处理警报数量标签
@Composable
private fun AlertCountLabel(state: androidx.compose.runtime.State<AlertState>) {
    // Reading state.value during composition makes the label recompose when the count changes, and
    // the added spaces widen the text.
    Text(
        text = " ${state.value.unresolvedCount} ",
        color = PosColor.white,
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}
