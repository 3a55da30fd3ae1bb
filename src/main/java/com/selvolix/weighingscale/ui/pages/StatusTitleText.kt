/*
 * Draws a padded status label whose color is chosen by the exact text it shows.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

internal class StatusTitleText(
    private val status: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only the exact string 已部署, which VisualModelItem uses when a model is loaded, gets the
        // success color; any other text, such as 未加载, gets warning.
        Text(
            text = this.status,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = if (this.status == "已部署") PosColor.success else PosColor.warning,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
