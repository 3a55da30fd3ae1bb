package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSpace

// Hero panel with a title, a large value, a sparkline, a delta pill and a row
// of mini stats.
@Composable
fun PosKpiHero(
    title: String,
    valueText: String,
    deltaText: String?,
    deltaUp: Boolean?,
    spark: List<Double>,
    minis: List<Triple<String, String, Color>>,
    modifier: Modifier = Modifier,
    accent: Color = PosColor.Hud.cyan,
) {
    PosHudPanel(
        modifier = modifier,
        padding = PaddingValues(horizontal = PosSpace.lg, vertical = PosSpace.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                color = PosColor.Hud.ink2,
                fontSize = 12.sp,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // A sparkline needs at least two points to draw a line, so shorter lists skip it and
            // the weighted title takes the full row.
            if (spark.size >= 2) {
                PosSparkline(spark, Modifier.width(160.dp), accent, 24.dp)
            }
        }
        Spacer(Modifier.height(PosSpace.xs))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                valueText, color = accent, fontSize = 26.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1,
                style = TextStyle(shadow = Shadow(accent.copy(alpha = 0.55f), blurRadius = 16f)),
            )
            // A null, empty or whitespace delta hides both the pill and its spacer.
            if (!deltaText.isNullOrBlank()) {
                Spacer(Modifier.width(PosSpace.md))
                PosHudPill(deltaText, deltaUp)
            }
        }
        if (minis.isNotEmpty()) {
            Spacer(Modifier.height(PosSpace.sm))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Each mini stat gets weight 1f, so the row is split evenly whatever their count.
                minis.forEach { (label, value, color) ->
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom) {
                        Text(label, color = PosColor.Hud.ink2, fontSize = 11.sp, softWrap = false, maxLines = 1)
                        Spacer(Modifier.width(PosSpace.xs))
                        // Longer values get a smaller font so they stay on one line in an
                        // equal-width cell: 14 or more characters use 12sp, 11 to 13 use 13sp, and
                        // shorter ones use 14sp. For example, "12,345.67 kg" has 12 characters and
                        // gets 13sp.
                        Text(value, color = color, fontSize = when { value.length >= 14 -> 12.sp; value.length >= 11 -> 13.sp; else -> 14.sp },
                            fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                    }
                }
            }
        }
    }
}
