/*
 * Draws the content of the parse button. While isLoading is true, a 20 dp white spinner and an 8
 * dp gap appear before the label, and the label changes too.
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

private class VoiceInputSectionButtonContent(
    private val isLoading: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = PosColor.white,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        // The same isLoading flag chooses both the spinner and the label, so the two cannot
        // disagree.
        Text(if (isLoading) "AI解析中..." else "智能解析", fontSize = 16.sp)
    }
}
