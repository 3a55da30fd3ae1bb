package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSpace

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
    // Empty data gives 0.0, so every bar gets a zero fraction.
    val max = data.maxOfOrNull { it.second } ?: 0.0
    // The first index reaching the maximum wins ties; all-zero or negative data gives -1, so no
    // value is labelled automatically.
    val peakIdx = if (max > 0.0) data.indexOfFirst { it.second >= max } else -1
    // -2 selects the peak; any other value is used as-is, and -1 matches no index.
    val valueIdx = if (showValueAtIndex == -2) peakIdx else showValueAtIndex
    // Keeps the bars short of the full row height, never below 24dp: 120dp gives 104dp, 30dp gives
    // 24dp.
    val barArea = (height - 16.dp).coerceAtLeast(24.dp)

    Column(modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // Drawn first so the bars paint over it; matchParentSize leaves the Box sized by the
            // bar row.
            PosHudGrid(Modifier.matchParentSize(), 4, 0)
            Row(
                modifier = Modifier.fillMaxWidth().height(height),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                data.forEachIndexed { idx, (_, v) ->
                    val frac = if (max > 0.0) (v / max).toFloat() else 0f
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        if (idx == valueIdx && v > 0.0) {
                            Text(
                                text = valueText(v),
                                color = PosColor.Hud.amber,
                                fontSize = 8.sp,
                                softWrap = false,
                                maxLines = 1,
                            )
                        } else {
                            // Reserves roughly the height of the 8sp value label so every column
                            // has the same headroom above its bar.
                            Spacer(Modifier.height(11.dp))
                        }
                        // The highlight wins over the lowlight on the same index, and both
                        // override the grey used for zero or negative values.
                        val brush = when {
                            idx == highlightIndex -> SolidColor(highlightColor)
                            idx == lowlightIndex -> SolidColor(lowlightColor)
                            v <= 0.0 -> SolidColor(PosColor.Hud.grid)
                            else -> barBrush
                        }
                        // Small positive values stay visible at 3dp (104dp × 5/200 = 2.6dp becomes
                        // 3dp); zero or negative values keep a 1dp stub.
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
        if (showAxisLabels) {
            // Same weights and 2dp spacing as the bar row, so each label sits under its bar.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = PosSpace.xs),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                data.forEachIndexed { idx, (label, _) ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // With the default 3, labels appear at indices 0, 3, 6 and so on.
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
