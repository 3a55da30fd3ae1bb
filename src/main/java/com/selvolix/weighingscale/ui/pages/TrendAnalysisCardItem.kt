/*
 * Renders a card that shows trend rows as a three-column table: a bold header row for the time,
 * the selected metric's name and the change, then a divider and one row per entry. The metric
 * index in shared state picks both the header label and how each value is formatted. Each change
 * percentage becomes an arrow, a magnitude and a color, or a dash when it is absent.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius
import kotlin.math.abs

/**
 * Each triple is a label, a value and an optional change percentage. metric.value indexes
 * metricOptions, so it must stay within that list's bounds or the header lookup throws.
 */
internal class TrendAnalysisCardItem(
    private val rowsWithChange: List<Triple<String, Double, Double?>>,
    private val metricOptions: List<String>,
    private val metric: MutableState<Int>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(PosRadius.md)) {
            Column(modifier = Modifier.padding(12.dp)) {
                // The header uses the same 1.5/1.5/1 weights as the data rows below, so the
                // columns line up.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("时间", modifier = Modifier.weight(1.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // Reading metric.value here means the header label recomposes whenever that
                    // state changes.
                    Text(
                        metricOptions[metric.value],
                        modifier = Modifier.weight(1.5f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                    )
                    Text(
                        "环比",
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                    )
                }
                HorizontalDivider()
                // An empty list leaves only the header and the divider.
                rowsWithChange.forEach { (label, value, changePct) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(label, modifier = Modifier.weight(1.5f), fontSize = 12.sp)
                        // The display string depends on both the selected metric index and the raw
                        // value.
                        Text(
                            formatValue(metric.value, value),
                            modifier = Modifier.weight(1.5f),
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                        )
                        // For 3.456 this gives "↑ 3.46%", and for -0.5 it gives "↓ 0.50%". Zero
                        // counts as a rise. String.format uses the default locale, so the decimal
                        // separator can differ between devices.
                        val label2 = if (changePct != null) {
                            (if (changePct >= 0) "↑" else "↓") + " " + String.format("%.2f", abs(changePct)) + "%"
                        } else {
                            "—"
                        }
                        // Rises are shown in the danger color, falls in the success color, missing change in gray
                        Text(
                            label2,
                            modifier = Modifier.weight(1f),
                            color = when {
                                changePct == null -> PosColor.ink500
                                // This uses the same >= 0 test as the arrow, so a zero change is
                                // drawn in the danger color next to an up arrow.
                                changePct >= 0 -> PosColor.dangerDark
                                else -> PosColor.success
                            },
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                        )
                    }
                }
            }
        }
    }
}
