/*
 * Shows the current weight from the weight state in white 14sp text, after a glyph prefix.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.main.WeightUiState
import com.selvolix.weighingscale.ui.theme.PosColor

@Composable
internal fun AiRecognizeWeightText(w: WeightUiState) {
    // Rounds to three decimals in the default locale, so a weight of 1.5 shows as 1.500kg.
    Text(
        "\u2696\uFE0F ${String.format("%.3f", w.currentWeight)}kg",
        color = PosColor.white,
        fontSize = 14.sp
    )
}
