/*
 * Supplies the 15sp label, meaning recognize again, for a retry button's row content.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AiRecognizeRetryButtonText() {
    Text("重新识别", fontSize = 15.sp)
}
