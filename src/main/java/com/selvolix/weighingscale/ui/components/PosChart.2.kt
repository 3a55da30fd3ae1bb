package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosElevation
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSpace

@Composable
fun PosHudGrid(
    modifier: Modifier = Modifier,
    rows: Int = 4,
    cols: Int = 8,
) {
    Canvas(modifier = modifier) {
        // Horizontal scanlines
        if (rows > 0) {
            // Starting at 1 draws only the rows - 1 interior lines and skips the top and bottom
            // edges, so rows of 1 draws nothing.
            for (i in 1 until rows) {
                // size.height is a Float, so the division is fractional; with height 120 and rows
                // 4, lines fall at y = 30, 60 and 90.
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

@Composable
fun PosHudTile(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(PosSpace.md),
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(PosRadius.md)
    // The Surface is transparent so the gradient Box shows through, while the Surface supplies the
    // clip to the rounded shape, the border and the shadow.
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
            // matchParentSize covers the whole tile under the padding without affecting the Box's
            // measured size, and drawing it first keeps the grid behind the content.
            PosHudGrid(modifier = Modifier.matchParentSize(), rows = 3, cols = 3)
            Box(modifier = Modifier.padding(contentPadding)) {
                content()
            }
        }
    }
}
