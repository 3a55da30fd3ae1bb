package com.selvolix.weighingscale.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

import com.selvolix.weighingscale.ui.theme.PosColor.Hud
import com.selvolix.weighingscale.ui.theme.PosSpace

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
    // An empty series or a range with no positive width shows the placeholder instead of the
    // chart.
    if (data.isEmpty() || maxValue <= minValue) {
        Box(modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
            Text("暂无数据", color = Hud.ink2, fontSize = 12.sp)
        }
        return
    }
    val progress = remember { Animatable(0f) }
    // Keyed on size and range only, so new values with the same count redraw without replaying the
    // reveal.
    LaunchedEffect(data.size, minValue, maxValue) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(400, easing = FastOutSlowInEasing))
    }
    val span = (maxValue - minValue).coerceAtLeast(0.001)
    // By default about six labels are shown: 30 points give step 5 (labels 0, 5, …, 25), and 7
    // points give step 2.
    val step = if (labelEvery > 0) labelEvery else max(1, ((data.size + 5) / 6))

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth()) {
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
                    // A 10 px inset at the top and bottom keeps the 10 px glow stroke and 9 px
                    // point halos inside the canvas.
                    val h = size.height - 10f - 10f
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

                    // A single point gets stepX 0 and sits at the left edge.
                    val stepX = if (data.size > 1) w / (data.size - 1) else 0f
                    val points = data.mapIndexed { i, v ->
                        val offsetY = ((v - minValue) / span * h).toFloat()
                        Offset(i * stepX, 10f + h - offsetY)
                    }
                    val visibleX = w * progress.value
                    // The 0.5 px tolerance lets the last point at x = w pass when progress reaches
                    // 1 despite float rounding. At progress 0 only the first point (x = 0) shows.
                    val visiblePts = points.filter { it.x <= visibleX + 0.5f }
                    if (visiblePts.isNotEmpty()) {
                        val line = Path()
                        val fill = Path()
                        val baseY = 10f + h
                        line.moveTo(visiblePts.first().x, visiblePts.first().y)
                        // The fill starts on the baseline, follows the line, then drops back to
                        // the baseline so the closed shape covers the area under the curve.
                        fill.moveTo(visiblePts.first().x, baseY)
                        fill.lineTo(visiblePts.first().x, visiblePts.first().y)
                        for (i in 1 until visiblePts.size) {
                            line.lineTo(visiblePts[i].x, visiblePts[i].y)
                            fill.lineTo(visiblePts[i].x, visiblePts[i].y)
                        }
                        fill.lineTo(visiblePts.last().x, baseY)
                        fill.close()

                        // Draw order matters: fill, then glow, then line, then points, each
                        // painting over the last.
                        drawPath(fill, Brush.verticalGradient(listOf(accent.copy(alpha = 0.40f), accent.copy(alpha = 0.02f)), startY = 10f, endY = baseY))
                        drawPath(line, accent.copy(alpha = 0.20f), style = Stroke(10f, cap = StrokeCap.Round))
                        drawPath(line, accent, style = Stroke(3.5f, cap = StrokeCap.Round))
                        visiblePts.forEach { pt ->
                            drawCircle(accent.copy(alpha = 0.22f), 9f, pt)
                            drawCircle(accent, 4f, pt)
                            drawCircle(Hud.bgTop, 1.6f, pt)
                        }
                    }
                }
            }
        }
        if (labels.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(start = 60.dp, top = PosSpace.xs)) {
                // Labels sit in equal-width cells, so their centres do not line up exactly with
                // point x positions.
                labels.forEachIndexed { i, s ->
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        // Skipped labels still keep their empty cell so the shown ones stay evenly
                        // spaced.
                        if (i % step == 0) Text(s, color = Hud.ink2, fontSize = 10.sp, softWrap = false, maxLines = 1)
                    }
                }
            }
        }
    }
}
