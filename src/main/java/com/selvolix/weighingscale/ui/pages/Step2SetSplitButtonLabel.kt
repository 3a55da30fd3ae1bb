/*
 * Renders the generate button's text, which includes the number of pieces in the preview.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.Step2SetSplitButtonLabel(preview: List<SplitPiece>) {
    Text("生成标签（${preview.size} 张）")
}
