package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosElevation
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSpace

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
    val shape = RoundedCornerShape(PosRadius.md)
    // Transparent color and zero tonal elevation keep the Surface from tinting the gradient.
    // Surface clips to the shape, so the gradient and grid follow the rounded corners.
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
            // The grid is drawn first so it sits under the content. matchParentSize takes the Box
            // size set by the Column without changing it.
            PosHudGrid(Modifier.matchParentSize())
            Column(Modifier.padding(contentPadding)) {
                // Subtitle and trailing only show with a title; without one there is no header
                // spacer either.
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
                        // The weight makes the text column take the remaining width, pushing
                        // trailing to the end. With one unwrapped line, a long title is cut
                        // instead of squeezing trailing.
                        Column(Modifier.weight(1f)) {
                            Text(
                                text = title,
                                fontWeight = FontWeight.Bold,
                                fontSize = 15.sp,
                                color = PosColor.Hud.ink,
                                softWrap = false,
                                maxLines = 1,
                            )
                            // Blank subtitles are skipped so no empty line adds height.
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
                    Spacer(Modifier.height(PosSpace.md))
                }
                content()
            }
        }
    }
}
