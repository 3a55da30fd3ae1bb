/*
 * Renders an error message as small padded text in the theme's dark danger color, for use inside
 * column content.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 作用：错误提示文案。
 * 限制：仅用于 AiRecognizePage。
 */
@Composable
private fun ColumnScope.ErrorCardContent(error: String) {
    // The 12dp padding on every side keeps the message away from its container's edges.
    Text(
        error,
        modifier = Modifier.padding(12.dp),
        color = PosColor.dangerDark,
        fontSize = 13.sp
    )
}
