/*
 * Supplies the bold 20sp plus label for an increment button; it can only be composed from a
 * RowScope receiver, such as button content.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AiRecognizePlusButtonText() {
    Text("+", fontSize = 20.sp, fontWeight = FontWeight.Bold)
}
