package com.selvolix.weighingscale.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.ui.theme.PosColor

/** Sparkline chart that draws a reveal-animated line with a gradient fill and an end-point marker. */
@Composable
fun PosSparkline(
    data: List<Double>,
    modifier: Modifier = Modifier,
    color: Color = PosColor.Hud.cyan,
    height: Dp = 36.dp,
) {
    // stepX divides by size - 1, so a single point would divide by zero.
    if (data.size < 2) return
    val minV = data.min()
    val maxV = data.max()
    // Flat data would divide by zero; with the floor, every point maps to the baseline.
    val range = (maxV - minV).coerceAtLeast(0.001)
    val progress = remember { Animatable(0f) }
    // Keyed on data.size, so the reveal replays only when the point count changes; new values of
    // the same count redraw without animating.
    LaunchedEffect(data.size) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(400, easing = FastOutSlowInEasing))
    }
    Canvas(modifier = modifier.height(height)) {
        val w = size.width
        val pad = 6f
        // Drawable height: 6px top padding, 4px bottom padding
        val chartH = size.height - pad - 4f
        val baseline = pad + chartH
        val stepX = w / (data.size - 1)
        val pts = data.mapIndexed { i, v ->
            val x = i * stepX
            val y = pad + chartH - (chartH * ((v - minV) / range)).toFloat()
            Offset(x, y)
        }
        val animX = w * progress.value
        // The 0.5px slack lets the point at x = w pass once progress reaches 1f, even if float
        // rounding puts it slightly past animX.
        val visible = pts.filter { it.x <= animX + 0.5f }
        // Early in the reveal only the first point is visible, and a path needs two.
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
        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                listOf(color.copy(alpha = 0.35f), color.copy(alpha = 0.02f)),
                startY = pad,
                endY = baseline,
            ),
        )
        // The wide faint stroke goes under the thin line as a glow.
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
        val last = visible.last()
        drawCircle(color.copy(alpha = 0.28f), radius = 7f, center = last)
        drawCircle(color, radius = 3f, center = last)
    }
}
