/*
 * Draws the content of the confirm button. While isConfirming is true, a 20 dp white spinner and
 * an 8 dp gap appear before the fixed label. Otherwise only the label shows.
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

private class ParseResultCardConfirmButtonContent(
    private val isConfirming: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (isConfirming) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = PosColor.white,
                strokeWidth = 2.dp,
            )
            // The gap appears only together with the spinner, so the label keeps no leading space
            // when idle.
            Spacer(Modifier.width(8.dp))
        }
        Text("确认创建商品", fontSize = 16.sp)
    }
}
