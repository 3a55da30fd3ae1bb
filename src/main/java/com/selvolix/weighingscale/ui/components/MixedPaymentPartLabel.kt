/*
 * Draws a mixed-payment part's label as one bold, centered line inside a Row.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class MixedPaymentPartLabel(
    private val part: MixedPart,
)
 {
    @Composable
    fun RowScope.Content() {
        // Turning softWrap off and setting maxLines to 1 keeps a long label on a single line,
        // clipping it instead of making the row taller.
        Text(
            text = part.label,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
    }
}
