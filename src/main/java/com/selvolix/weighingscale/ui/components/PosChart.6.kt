package com.selvolix.weighingscale.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

object PosAxis {
    /** Faint horizontal gridlines. */
    @Composable
    fun GridLines(rows: Int = 4, modifier: Modifier = Modifier) {
        Column(modifier.fillMaxSize()) {
            repeat(rows) {
                // Each row takes an equal share of the height and draws its line at its bottom, so
                // the last line sits on the chart's bottom edge and the top edge has none.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    Box(
                        Modifier.fillMaxWidth().height(1.dp).align(Alignment.BottomStart)
                            .background(PosColor.Hud.grid),
                    )
                }
            }
        }
    }

    /** Mono tick labels (e.g. currency amounts) overlaid vertically. */
    @Composable
    fun YTicks(
        upper: Double,
        mid: Double,
        lower: Double,
        format: (Double) -> String,
        modifier: Modifier = Modifier,
    ) {
        Column(
            modifier = modifier.fillMaxSize().padding(vertical = 2.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            listOf(upper, mid, lower).forEach { v ->
                Text(
                    text = format(v),
                    fontFamily = MonoFont,
                    fontWeight = FontWeight.Bold,
                    fontSize = 8.sp,
                    color = PosColor.Hud.ink3,
                    modifier = Modifier.background(PosColor.Hud.panel).padding(horizontal = 2.dp),
                )
            }
        }
    }

    /** Row of mono labels under a chart. */
    @Composable
    fun XLabels(labels: List<String>, modifier: Modifier = Modifier) {
        Row(
            modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // SpaceBetween puts the first label flush left and the last flush right.
            labels.forEach { l ->
                Text(
                    l,
                    fontFamily = MonoFont,
                    fontWeight = FontWeight.Bold,
                    fontSize = 8.sp,
                    color = PosColor.Hud.ink3,
                )
            }
        }
    }
}

/** Selectable legend chip — tap to highlight a series in the chart. */
@Composable
private fun LegendChip(label: String, color: Color, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    val line = if (selected) color.copy(alpha = 0.55f) else PosColor.Hud.line
    // Clipping before clickable keeps the press ripple inside the rounded shape.
    Row(
        Modifier
            .clip(shape)
            .background(if (selected) color.copy(alpha = 0.10f) else PosColor.Hud.panel, shape)
            .border(1.dp, line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            Modifier.size(7.dp).background(if (selected) color else PosColor.Hud.ink3, CircleShape),
        )
        Text(
            label,
            fontFamily = MonoFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 10.sp,
            color = if (selected) PosColor.Hud.ink else PosColor.Hud.ink2,
        )
    }
}

/**
 * Donut/ring chart of category shares. Animates in,
 * with optional centre title/value.
 */
@Composable
fun PosDonut(
    data: List<Triple<String, Double, Color>>,
    modifier: Modifier = Modifier,
    thickness: Dp = 14.dp,
    centerTitle: String? = null,
    centerValue: String? = null,
    startAngle: Float = -90f,
) {
    val total = data.sumOf { it.second }
    val prog = remember { Animatable(0f) }
    // Keyed on the total and the entry count only, so a change of labels or colours that keeps
    // both does not replay the animation; any change in either restarts it from zero.
    LaunchedEffect(total, data.size) {
        prog.snapTo(0f)
        prog.animateTo(1f, tween(400, easing = FastOutSlowInEasing))
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val tPx = thickness.toPx()
            val inset = tPx + 6f // keeps the widest stroke inside the canvas
            // The arc box shrinks by the inset on every side: a 200 px canvas with a 28 px stroke
            // gives a 34 px inset and a 132 px box. A non-square canvas draws an oval.
            val size = Size(this.size.width - inset * 2, this.size.height - inset * 2)
            val tl = Offset(inset, inset)
            // track ring
            drawArc(
                PosColor.Hud.grid, 0f, 360f, false, tl, size,
                style = Stroke(tPx),
            )
            // A zero total, which includes empty data, leaves only the track ring and avoids
            // dividing by zero.
            if (total > 0) {
                // The default of -90° starts the first wedge at the top, and wedges run clockwise.
                var a = startAngle
                // Entries at or below zero draw nothing and do not move the start angle.
                data.filter { it.second > 0 }.forEach { (_, v, c) ->
                    val sweep = (v / total * 360.0).toFloat()
                    // Trim each wedge by a hair and round the caps so
                    // segments read as separate pieces, not one ring.
                    val drawn = (prog.value * sweep - 1.5f).coerceAtLeast(0f)
                    // The drawn arc is the animated share minus 1.5°, so a 90° wedge at full
                    // progress draws 88.5°. A wedge of 1.5° or less never shows.
                    if (drawn > 0f) {
                        // halo (wide, faint) then the crisp segment on top
                        drawArc(
                            c.copy(alpha = 0.22f), a, drawn, false, tl, size,
                            style = Stroke(tPx * 1.9f, cap = StrokeCap.Round),
                        )
                        drawArc(
                            c, a, drawn, false, tl, size,
                            style = Stroke(tPx, cap = StrokeCap.Round),
                        )
                    }
                    // Advance by the full sweep, not the drawn arc, so each wedge starts at its
                    // final angle throughout the animation and the trimmed gap stays at the
                    // wedge's end.
                    a += sweep
                }
            }
        }
        if (centerTitle != null || centerValue != null) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                centerValue?.let {
                    Text(
                        it,
                        color = PosColor.Hud.ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
                centerTitle?.let {
                    Text(
                        it,
                        color = PosColor.Hud.ink2,
                        fontSize = 10.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
