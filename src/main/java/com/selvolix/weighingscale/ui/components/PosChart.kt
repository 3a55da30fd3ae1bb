/*
 * Provides Jetpack Compose dashboard widgets in a dark HUD style: framed panels and tiles, trend
 * pills, legends, an area chart, a bar chart, a donut, a sparkline and a KPI hero card, all
 * coloured from PosColor.Hud. PosHudPanel and PosHudTile paint a gradient inside a transparent
 * bordered Surface and draw PosHudGrid behind their content. PosKpiHero is assembled from
 * PosHudPanel, PosSparkline and PosHudPill. The area chart, donut and sparkline each remember an
 * Animatable that an effect snaps to 0 and animates to 1 over 400 ms whenever its keys change.
 * Their draw code reads that progress to reveal points or grow arcs. No state is shared between
 * widgets; each call site keeps its own animation.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosColor.Hud
import com.selvolix.weighingscale.ui.theme.PosElevation
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSpace

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** Panel HUD con borde, cabecera opcional (título, subtítulo, slot final) y rejilla de fondo. */
@Composable
fun PosHudPanel(
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(PosSpace.lg),
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape object serves the Surface's clip, shadow and border, so all three follow the same
    // rounded corners.
    val shape = RoundedCornerShape(PosRadius.md)
    // The Surface is transparent and only supplies shape, shadow and a 1dp border; the inner Box
    // paints the gradient, which the Surface clips to the rounded shape.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = PosElevation.card,
        border = androidx.compose.foundation.BorderStroke(1.dp, PosColor.Hud.line),
    ) {
        Box(
            modifier = Modifier.background(
                Brush.linearGradient(listOf(PosColor.Hud.bgTop, PosColor.Hud.bgBottom)),
            ),
        ) {
            // Drawn before the Column so the scanlines sit underneath the content; matchParentSize
            // lets the grid cover the Box without changing how the Box is measured.
            PosHudGrid(Modifier.matchParentSize())
            Column(Modifier.padding(contentPadding)) {
                // The whole header, including subtitle and trailing slot, appears only when title
                // is non-null; a subtitle or trailing composable passed without a title is never
                // shown.
                if (title != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Cabecera HUD: acento + título.
                        Box(
                            Modifier
                                .width(3.dp)
                                .height(14.dp)
                                .background(PosColor.Hud.cyan, RoundedCornerShape(2.dp)),
                        )
                        Spacer(Modifier.width(PosSpace.sm))
                        // Weight 1f takes all leftover width, which pushes the trailing slot to
                        // the end edge; the single-line, non-wrapping title is clipped rather than
                        // wrapped when too long.
                        Column(Modifier.weight(1f)) {
                            Text(
                                text = title,
                                fontWeight = FontWeight.Bold,
                                fontSize = 15.sp,
                                color = PosColor.Hud.ink,
                                softWrap = false,
                                maxLines = 1,
                            )
                            // A blank subtitle is treated the same as null, so an empty line never
                            // adds height to the header.
                            if (!subtitle.isNullOrBlank()) {
                                Text(
                                    subtitle,
                                    fontSize = 11.sp,
                                    color = PosColor.Hud.ink2,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                        trailing?.invoke()
                    }
                    // This gap is added only when the header is shown, so untitled panels start
                    // their content right at the padding.
                    Spacer(Modifier.height(PosSpace.md))
                }
                content()
            }
        }
    }
}

/**
 * Draws only the inner dividing lines: rows minus 1 horizontal and cols minus 1 vertical,
 * splitting the area into equal cells with no outer frame. For example, rows = 4 on a 200px-tall
 * canvas gives lines at y = 50, 100 and 150. A count of 0 or 1 draws no lines in that direction,
 * which the bar chart uses to get horizontal lines only.
 */
@Composable
fun PosHudGrid(
    modifier: Modifier = Modifier,
    rows: Int = 4,
    cols: Int = 8,
) {
    Canvas(modifier = modifier) {
        // Horizontal scanlines
        if (rows > 0) {
            for (i in 1 until rows) {
                val y = size.height * i / rows
                drawLine(
                    color = PosColor.Hud.grid,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1f,
                )
            }
        }
        // Vertical scanlines
        if (cols > 0) {
            for (i in 1 until cols) {
                val x = size.width * i / cols
                drawLine(
                    color = PosColor.Hud.grid,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 1f,
                )
            }
        }
    }
}

/**
 * Uses the same frame, gradient and grid as PosHudPanel, but has no header, does not force full
 * width, lays content out in a BoxScope and uses a coarser 3×3 grid.
 */
@Composable
fun PosHudTile(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(PosSpace.md),
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(PosRadius.md)
    Surface(
        modifier = modifier,
        shape = shape,
        color = androidx.compose.ui.graphics.Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = PosElevation.card,
        border = BorderStroke(1.dp, PosColor.Hud.line),
    ) {
        Box(
            modifier = Modifier.background(
                Brush.linearGradient(
                    colors = listOf(PosColor.Hud.bgTop, PosColor.Hud.bgBottom),
                )
            )
        ) {
            PosHudGrid(modifier = Modifier.matchParentSize(), rows = 3, cols = 3)
            Box(modifier = Modifier.padding(contentPadding)) {
                content()
            }
        }
    }
}

/** Small HUD pill. Color reflects trend direction. */
@Composable
fun PosHudPill(text: String, up: Boolean?, modifier: Modifier = Modifier) {
    // Null means no direction, so the pill falls back to the neutral secondary ink instead of
    // green or rose.
    val c = when (up) {
        true -> PosColor.Hud.green
        false -> PosColor.Hud.rose
        null -> PosColor.Hud.ink2
    }
    // Fill and border are the same hue at 14% and 35% alpha, so the full-strength text colour
    // stands out against its own tint.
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
    // Rows are chunks of `columns` items, and each item gets an equal-weight cell so dots line up
    // vertically from row to row.
    Column(modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(PosSpace.xs),
        horizontalAlignment = Alignment.Start) {
        // chunked rejects a size below 1, so the column count is raised to at least 1 before
        // splitting.
        items.chunked(columns.coerceAtLeast(1)).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PosSpace.md),
                verticalAlignment = Alignment.Top) {
                row.forEach { (name, color) ->
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start) {
                        // An 8dp circle in the series colour; clip comes before background so the
                        // fill is round.
                        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
                        Spacer(Modifier.width(PosSpace.xs))
                        // The label sits inside a weighted cell, so the ellipsis is triggered by
                        // the cell's width, not the screen's.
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

// This part of the file holds the body of the area chart composable: the empty
// placeholder, the animated reveal of the line, the y-axis value labels, the
// drawn grid, line, fill and points, and the x-axis labels.
@Composable
fun PosAreaChart(
    data: List<Double>,
    labels: List<String> = emptyList(),
    minValue: Double = 0.0,
    maxValue: Double = 1.0,
    modifier: Modifier = Modifier,
    accent: Color = Hud.cyan,
    height: Dp = 180.dp,
    valueText: (Double) -> String = {
        val rounded = it.roundToInt()
        if (abs(it - rounded) < 0.01) rounded.toString() else "%.1f".format(it)
    },
    labelEvery: Int = 0,
) {
    // An empty series or an inverted or zero range shows the placeholder text at the chart's
    // height and returns before any animation state is created.
    if (data.isEmpty() || maxValue <= minValue) {
        Box(modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
            Text("暂无数据", color = Hud.ink2, fontSize = 12.sp)
        }
        return
    }
    // The Animatable survives recomposition, so redraws caused by other state do not restart the
    // reveal.
    val progress = remember { Animatable(0f) }
    // Keyed on the point count and the bounds only: new values with the same count and bounds
    // redraw at once without replaying, while a change to any key snaps to 0 and replays the 400
    // ms reveal.
    LaunchedEffect(data.size, minValue, maxValue) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(400, easing = FastOutSlowInEasing))
    }
    // The range is already positive here; the 0.001 floor only keeps the divisor from becoming
    // vanishingly small.
    val span = (maxValue - minValue).coerceAtLeast(0.001)
    // (n + 5) / 6 is ceil(n / 6), so about six x-labels appear by default; 14 points give step 3
    // (labels 0, 3, 6, 9, 12), and up to 6 points give step 1.
    val step = if (labelEvery > 0) labelEvery else max(1, ((data.size + 5) / 6))

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth()) {
            // A fixed 52dp axis column as tall as the plot; SpaceBetween pins the max label to the
            // top and the min label to the bottom, and end alignment keeps the numbers next to the
            // plot.
            Column(
                modifier = Modifier.width(52.dp).height(height),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.End,
            ) {
                Text(valueText(maxValue), color = Hud.ink2, fontSize = 10.sp, softWrap = false, maxLines = 1)
                Text(valueText(minValue), color = Hud.ink2, fontSize = 10.sp, softWrap = false, maxLines = 1)
            }
            Spacer(Modifier.width(PosSpace.sm))
            Box(Modifier.weight(1f).height(height), contentAlignment = Alignment.TopStart) {
                Canvas(Modifier.fillMaxSize()) {
                    val w = size.width
                    // 10px is reserved above and below the plotted band, which leaves room for the
                    // 9px point halos drawn at the top and bottom values.
                    val h = size.height - 10f - 10f
                    // Four dashed lines at the top of the band, at its thirds and at its baseline;
                    // with h = 150 they fall at y = 10, 60, 110 and 160.
                    repeat(4) { gi ->
                        val y = 10f + h * gi / 3f
                        drawLine(
                            color = Hud.grid,
                            start = Offset(0f, y),
                            end = Offset(w, y),
                            strokeWidth = 1f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
                        )
                    }

                    // A single point gets a step of 0 and sits at x = 0, which avoids dividing by
                    // zero.
                    val stepX = if (data.size > 1) w / (data.size - 1) else 0f
                    val points = data.mapIndexed { i, v ->
                        val offsetY = ((v - minValue) / span * h).toFloat()
                        // minValue maps to the baseline 10 + h and maxValue maps to y = 10; values
                        // outside the bounds are not clamped. With bounds 0..100 and h = 150, the
                        // value 40 gives offsetY 60 and y = 100.
                        Offset(i * stepX, 10f + h - offsetY)
                    }
                    // The reveal sweeps left to right: a point is kept once its x is within the
                    // animated width, and the 0.5px slack lets the last point at x = w pass
                    // despite float rounding. At progress 0 only the first point is visible, so a
                    // lone dot is drawn.
                    val visibleX = w * progress.value
                    val visiblePts = points.filter { it.x <= visibleX + 0.5f }
                    // The line starts at the first visible point. The fill starts on the baseline
                    // below it, traces the same points, drops to the baseline under the last point
                    // and closes, which forms the area under the curve.
                    if (visiblePts.isNotEmpty()) {
                        val line = Path()
                        val fill = Path()
                        val baseY = 10f + h
                        line.moveTo(visiblePts.first().x, visiblePts.first().y)
                        fill.moveTo(visiblePts.first().x, baseY)
                        fill.lineTo(visiblePts.first().x, visiblePts.first().y)
                        for (i in 1 until visiblePts.size) {
                            line.lineTo(visiblePts[i].x, visiblePts[i].y)
                            fill.lineTo(visiblePts[i].x, visiblePts[i].y)
                        }
                        fill.lineTo(visiblePts.last().x, baseY)
                        fill.close()

                        // Draw order matters: the gradient fill runs from 40% alpha at the top of
                        // the band to near-transparent at the baseline, then a 10px faint stroke
                        // acts as a glow under the 3.5px line, and the points are painted last so
                        // they sit on top.
                        drawPath(fill, Brush.verticalGradient(listOf(accent.copy(alpha = 0.40f), accent.copy(alpha = 0.02f)), startY = 10f, endY = baseY))
                        drawPath(line, accent.copy(alpha = 0.20f), style = Stroke(10f, cap = StrokeCap.Round))
                        drawPath(line, accent, style = Stroke(3.5f, cap = StrokeCap.Round))
                        // Each point is three concentric circles: a 9px halo, a 4px solid dot and
                        // a 1.6px hole in the background colour, which makes it look like a ring.
                        visiblePts.forEach { pt ->
                            drawCircle(accent.copy(alpha = 0.22f), 9f, pt)
                            drawCircle(accent, 4f, pt)
                            drawCircle(Hud.bgTop, 1.6f, pt)
                        }
                    }
                }
            }
        }
        // Every label gets an equal-weight cell even when its text is skipped, so shown labels
        // keep their positions; only indexes divisible by step render text.
        if (labels.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(start = 60.dp, top = PosSpace.xs)) {
                labels.forEachIndexed { i, s ->
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        if (i % step == 0) Text(s, color = Hud.ink2, fontSize = 10.sp, softWrap = false, maxLines = 1)
                    }
                }
            }
        }
    }
}

// Draws one bar per data point, scaled to the largest value, with optional
// value labels and axis labels, over a grid.
@Composable
fun PosBarChart(
    data: List<Pair<String, Double>>,
    modifier: Modifier = Modifier,
    height: Dp = 120.dp,
    labelEvery: Int = 3,
    valueText: (Double) -> String = { v -> "%.1f".format(v) },
    highlightIndex: Int = -1,
    highlightColor: Color = PosColor.Hud.green,
    lowlightIndex: Int = -1,
    lowlightColor: Color = PosColor.Hud.rose,
    showValueAtIndex: Int = -2,           // -2 = auto peak, -1 = none, >=0 = fixed
    showAxisLabels: Boolean = true,
    barBrush: Brush = Brush.verticalGradient(listOf(PosColor.Hud.cyan, PosColor.Hud.blue)),
) {
    // Bars scale against the largest value, which is 0.0 for an empty list. The peak index is the
    // first bar reaching that max, and it is -1 when max is not positive, so auto mode then labels
    // nothing.
    val max = data.maxOfOrNull { it.second } ?: 0.0
    val peakIdx = if (max > 0.0) data.indexOfFirst { it.second >= max } else -1
    // -2 selects the peak, while -1 or any other out-of-range index matches no bar, so no value
    // label appears.
    val valueIdx = if (showValueAtIndex == -2) peakIdx else showValueAtIndex
    // Bars may use the full height less 16dp, but never less than 24dp; height 120dp gives 104dp,
    // and 30dp would give 14dp, which is raised to 24dp.
    val barArea = (height - 16.dp).coerceAtLeast(24.dp)

    Column(modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // Rows 4 and cols 0 give three horizontal lines and no vertical ones, sized to the bar
            // row through matchParentSize.
            PosHudGrid(Modifier.matchParentSize(), 4, 0)
            Row(
                modifier = Modifier.fillMaxWidth().height(height),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Each bar's fraction is v / max; with max 50 and v 20 the fraction is 0.4, which
                // gives 41.6dp of a 104dp area. Negative values yield a negative fraction, which
                // the minimum height below lifts.
                data.forEachIndexed { idx, (_, v) ->
                    val frac = if (max > 0.0) (v / max).toFloat() else 0f
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The value label appears only on the chosen bar, and only if that bar is
                        // positive; every other bar gets an 11dp spacer in the label's place.
                        if (idx == valueIdx && v > 0.0) {
                            Text(
                                text = valueText(v),
                                color = PosColor.Hud.amber,
                                fontSize = 8.sp,
                                softWrap = false,
                                maxLines = 1,
                            )
                        } else {
                            Spacer(Modifier.height(11.dp))
                        }
                        // Order decides ties: the highlight colour beats the lowlight colour, and
                        // both beat the grey used for zero or negative values, even on a zero bar.
                        val brush = when {
                            idx == highlightIndex -> SolidColor(highlightColor)
                            idx == lowlightIndex -> SolidColor(lowlightColor)
                            v <= 0.0 -> SolidColor(PosColor.Hud.grid)
                            else -> barBrush
                        }
                        // Positive bars are at least 3dp and others 1dp tall, so every slot shows
                        // at least a sliver.
                        val h = (barArea * frac).coerceAtLeast(if (v > 0.0) 3.dp else 1.dp)
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(h)
                                .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp, bottomEnd = 1.dp, bottomStart = 1.dp))
                                .background(brush),
                        )
                    }
                }
            }
        }
        // When axis labels are off the whole row is skipped, and labelEvery is not read.
        if (showAxisLabels) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = PosSpace.xs),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Uses the same 2dp spacing and equal weights as the bar row, so each label is
                // centred under its bar.
                data.forEachIndexed { idx, (label, _) ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // labelEvery must be at least 1, because Int modulo by zero throws; 3
                        // shows the labels at indexes 0, 3, 6 and so on.
                        if (idx % labelEvery == 0) {
                            Text(
                                text = label,
                                color = PosColor.Hud.ink2,
                                fontSize = 9.sp,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Monospaced digits keep axis and legend numbers aligned.
private val MonoFont = FontFamily.Monospace

/**
 * Holds overlay pieces for hand-built charts: gridlines, three y-tick labels and a row of x
 * labels, each meant to be stacked over a chart area.
 */
object PosAxis {
    /** Faint horizontal gridlines. */
    @Composable
    fun GridLines(rows: Int = 4, modifier: Modifier = Modifier) {
        // Splits the height into equal strips and draws a 1dp line at the bottom of each, so rows
        // = 4 gives lines at a quarter, a half, three quarters and the bottom edge, with none at
        // the top; 0 rows draws nothing.
        Column(modifier.fillMaxSize()) {
            repeat(rows) {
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
        // SpaceBetween places upper at the top, mid at the centre and lower at the bottom, inside
        // 2dp of vertical padding; each label sits on a panel-coloured background, so lines behind
        // it are hidden under the text.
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
        // SpaceBetween pins the first and last labels to the edges and spreads the rest evenly by
        // spacing, not by equal cell widths.
        Row(
            modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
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
    // A selected chip tints its background at 10% and its border at 55% of the series colour,
    // fills its dot and brightens its text; unselected chips use the neutral panel, line and ink
    // colours.
    val shape = RoundedCornerShape(20.dp)
    val line = if (selected) color.copy(alpha = 0.55f) else PosColor.Hud.line
    // clip comes before clickable so the ripple stays inside the pill, and padding comes after it
    // so the padded area is also tappable.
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
    // The total drives both the slice angles and the animation key, so a change in total or slice
    // count replays the grow-in.
    val total = data.sumOf { it.second }
    val prog = remember { Animatable(0f) }
    LaunchedEffect(total, data.size) {
        prog.snapTo(0f)
        prog.animateTo(1f, tween(400, easing = FastOutSlowInEasing))
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val tPx = thickness.toPx()
            // The halo stroke is 1.9 times the thickness and is centred on the arc, so it reaches
            // 0.95 × tPx outward; an inset of tPx + 6 keeps it inside. With tPx = 28 the inset is
            // 34 against a 26.6px reach.
            val inset = tPx + 6f // keeps the widest stroke inside the canvas
            // The arc bounds are the canvas shrunk by the inset on every side; a non-square canvas
            // therefore gives an oval ring.
            val size = Size(this.size.width - inset * 2, this.size.height - inset * 2)
            val tl = Offset(inset, inset)
            // track ring
            drawArc(
                PosColor.Hud.grid, 0f, 360f, false, tl, size,
                style = Stroke(tPx),
            )
            // Entries with zero or negative values are filtered out and get no wedge.
            if (total > 0) {
                // The start angle advances by each full sweep, not by the animated length, so
                // wedges keep fixed positions while each grows from its own start. Values 1 and 3
                // give sweeps of 90 and 270; from -90 the first wedge spans -90 to 0, and at
                // progress 0.5 it draws 43.5 degrees.
                var a = startAngle
                data.filter { it.second > 0 }.forEach { (_, v, c) ->
                    val sweep = (v / total * 360.0).toFloat()
                    // Trim each wedge by a hair and round the caps so
                    // segments read as separate pieces, not one ring.
                    val drawn = (prog.value * sweep - 1.5f).coerceAtLeast(0f)
                    // A slice of 1.5 degrees or less never draws but still advances the angle,
                    // leaving a gap where it would be.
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
                    // Accumulates the full share even while animating, so later wedges start where
                    // the earlier ones will end.
                    a += sweep
                }
            }
        }
        // The value is stacked above the title, and either one can appear alone.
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

/** Sparkline chart that draws a reveal-animated line with a gradient fill and an end-point marker. */
@Composable
fun PosSparkline(
    data: List<Double>,
    modifier: Modifier = Modifier,
    color: Color = PosColor.Hud.cyan,
    height: Dp = 36.dp,
) {
    // With fewer than two points nothing is composed at all, so no height is reserved.
    if (data.size < 2) return
    // The line scales to its own minimum and maximum; a flat series gets the 0.001 floor, and
    // every point then lies on the baseline.
    val minV = data.min()
    val maxV = data.max()
    val range = (maxV - minV).coerceAtLeast(0.001)
    val progress = remember { Animatable(0f) }
    // Keyed only on the point count, so new values with the same length redraw without replaying
    // the reveal.
    LaunchedEffect(data.size) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(400, easing = FastOutSlowInEasing))
    }
    Canvas(modifier = modifier.height(height)) {
        val w = size.width
        val pad = 6f
        // Drawable height: 6px top padding, 4px bottom padding
        val chartH = size.height - pad - 4f
        // The baseline is the bottom of the drawable band and serves as both the fill's floor and
        // the gradient's end.
        val baseline = pad + chartH
        // The points span the full width; 5 points on 160px are 40px apart.
        val stepX = w / (data.size - 1)
        val pts = data.mapIndexed { i, v ->
            val x = i * stepX
            // The minimum maps to the baseline and the maximum to y = 6; with range 10..20, chartH
            // = 26 and v = 15, y = 6 + 26 − 13 = 19.
            val y = pad + chartH - (chartH * ((v - minV) / range)).toFloat()
            Offset(x, y)
        }
        val animX = w * progress.value
        // Same reveal rule as the area chart; with 5 points on 160px the second point appears once
        // progress reaches about 0.247.
        val visible = pts.filter { it.x <= animX + 0.5f }
        // A line needs two points, so nothing is drawn until the second point is revealed.
        if (visible.size < 2) return@Canvas
        val linePath = Path().apply {
            moveTo(visible[0].x, visible[0].y)
            for (i in 1 until visible.size) lineTo(visible[i].x, visible[i].y)
        }
        val fillPath = Path().apply {
            moveTo(visible[0].x, baseline)
            lineTo(visible[0].x, visible[0].y)
            for (i in 1 until visible.size) lineTo(visible[i].x, visible[i].y)
            lineTo(visible.last().x, baseline)
            close()
        }
        // The fill is painted first, then a 7px faint glow, then the 2.5px line, so the line stays
        // crisp on top.
        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                listOf(color.copy(alpha = 0.35f), color.copy(alpha = 0.02f)),
                startY = pad,
                endY = baseline,
            ),
        )
        drawPath(
            path = linePath,
            color = color.copy(alpha = 0.2f),
            style = Stroke(width = 7f, cap = StrokeCap.Round),
        )
        drawPath(
            path = linePath,
            color = color,
            style = Stroke(width = 2.5f, cap = StrokeCap.Round),
        )
        // The marker sits on the last revealed point, so it travels along the line during the
        // reveal.
        val last = visible.last()
        drawCircle(color.copy(alpha = 0.28f), radius = 7f, center = last)
        drawCircle(color, radius = 3f, center = last)
    }
}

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
    // No title is passed, so the panel's header block is skipped and this content starts right at
    // the padding.
    PosHudPanel(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = PosSpace.lg, vertical = PosSpace.md),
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
            // Matches the sparkline's own two-point minimum and gives it a fixed 160dp by 24dp
            // slot next to the weighted title.
            if (spark.size >= 2) {
                PosSparkline(spark, Modifier.width(160.dp), accent, 24.dp)
            }
        }
        Spacer(Modifier.height(PosSpace.xs))
        // Bottom alignment lines the pill up with the base of the large value, which glows through
        // an accent shadow with a 16px blur.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                valueText, color = accent, fontSize = 26.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1,
                style = TextStyle(shadow = Shadow(accent.copy(alpha = 0.55f), blurRadius = 16f)),
            )
            // The pill is shown only for non-blank delta text; a null deltaUp renders it in
            // neutral ink.
            if (!deltaText.isNullOrBlank()) {
                Spacer(Modifier.width(PosSpace.md))
                PosHudPill(deltaText, deltaUp)
            }
        }
        // Each mini stat takes an equal-width cell. The value's font shrinks by length: 14 or more
        // characters give 12sp, 11 to 13 give 13sp and shorter values 14sp, so "1,234,567.89" (12
        // characters) gets 13sp.
        if (minis.isNotEmpty()) {
            Spacer(Modifier.height(PosSpace.sm))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                minis.forEach { (label, value, color) ->
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom) {
                        Text(label, color = PosColor.Hud.ink2, fontSize = 11.sp, softWrap = false, maxLines = 1)
                        Spacer(Modifier.width(PosSpace.xs))
                        Text(value, color = color, fontSize = when { value.length >= 14 -> 12.sp; value.length >= 11 -> 13.sp; else -> 14.sp },
                            fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                    }
                }
            }
        }
    }
}
