/*
 * Supplies the bold 20sp label for a decrement button, composed only from a RowScope receiver.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AiRecognizeMinusButtonText() {
    // The escape is the Unicode minus sign, not an ASCII hyphen.
    Text("\u2212", fontSize = 20.sp, fontWeight = FontWeight.Bold)
}
