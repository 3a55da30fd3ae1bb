package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSpace

/** Small HUD pill. Color reflects trend direction. */
@Composable
fun PosHudPill(text: String, up: Boolean?, modifier: Modifier = Modifier) {
    // A null trend gets the neutral ink color rather than green or rose.
    val c = when (up) {
        true -> PosColor.Hud.green
        false -> PosColor.Hud.rose
        null -> PosColor.Hud.ink2
    }
    // One hue drives the whole pill: a 14% alpha fill, a 35% alpha border and full-strength text.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(PosRadius.pill),
        color = c.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, c.copy(alpha = 0.35f)),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = PosSpace.sm, vertical = 3.dp),
            color = c, fontSize = 11.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, softWrap = false,
        )
    }
}

/**
 * Words-only chart legend: a colored dot + label per series, laid out in a
 * fixed-column grid; long labels are cut with an ellipsis.
 */
@Composable
fun PosHudLegend(items: List<Pair<String, Color>>, modifier: Modifier = Modifier, columns: Int = 4) {
    Column(modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(PosSpace.xs),
        horizontalAlignment = Alignment.Start) {
        // chunked rejects a size below 1, so a zero or negative column count falls back to one
        // item per row. The padding below then repeats a negative count, which adds nothing. An
        // empty list yields an empty column.
        items.chunked(columns.coerceAtLeast(1)).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PosSpace.md),
                verticalAlignment = Alignment.Top) {
                // Each cell takes an equal weighted share of the row. For example, 6 items in 4
                // columns give rows of 4 and 2, and the second row gets 2 padding spacers.
                row.forEach { (name, color) ->
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
                        Spacer(Modifier.width(PosSpace.xs))
                        Text(name, color = PosColor.Hud.ink2, fontSize = 10.sp,
                            maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Pad a short last row so its cells keep the same width as full rows
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
