/*
 * Emits the contents of a button row label from one isChecking flag fixed at construction: a
 * spinner plus busy caption while checking, otherwise only the idle caption.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

internal class CheckButtonLabel(
    private val isChecking: Boolean
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // While checking, a small white spinner comes first and the 8dp spacer separates it from
        // the caption; when idle neither is emitted, so the row holds only text.
        if (this.isChecking) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = PosColor.white,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
        }
        // The caption tests the same flag as the spinner, so the two always change together.
        Text(
            text = if (this.isChecking) "检查中..." else "检查模型更新",
            fontSize = 15.sp
        )
    }
}
