/*
 * Adds one card per split piece to a lazy list, showing its name, in-store code,
 * weight-times-price amount and a cost and profit line, with a print button for that piece. The
 * caller must invoke it inside a lazy list's content block. The single isPrinting flag governs the
 * buttons on every card at once.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Suppresses the naming lint that would flag this capitalized extension function name.
 */
@Suppress("FunctionName")
internal fun LazyListScope.SplitPieceListContent(pieces: List<SplitPiece>, onPrintOne: (SplitPiece) -> Unit, isPrinting: Boolean) {
    // No key is given, so rows are identified by position; an empty list adds no rows.
    items(pieces) { p ->
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            colors = CardDefaults.cardColors(containerColor = PosColor.bg50),
            border = BorderStroke(1.dp, PosColor.line200),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the text column take all leftover width, keeping the print button
                // at its own size on the right.
                Column(modifier = Modifier.weight(1f)) {
                    Text(p.name, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(
                        "店内码 ${p.barcode}",
                        fontSize = 11.sp,
                        color = PosColor.ink500,
                        fontFamily = FontFamily.Monospace,
                    )
                    // Values are formatted as given, not recomputed, so weight 0.5, unit price
                    // 12.8 and amount 6.4 show as "0.500kg × ¥12.80 = ¥6.40".
                    Text(
                        String.format(
                            "%.3fkg × ¥%.2f = ¥%.2f",
                            p.weight,
                            p.unitPrice,
                            p.amount,
                        ),
                        fontSize = 12.sp,
                    )
                    // The doubled percent sign prints a literal "%", so profitRate 25.0 shows as
                    // "(25.0%)"; zero profit takes the success color.
                    Text(
                        String.format(
                            "成本 ¥%.2f · 毛利 ¥%.2f (%.1f%%)",
                            p.cost,
                            p.profit,
                            p.profitRate,
                        ),
                        fontSize = 11.sp,
                        color = if (p.profit >= 0) PosColor.success else PosColor.danger,
                    )
                }
                // Each button passes its own row's piece to the callback.
                IconButton(onClick = { onPrintOne(p) }, enabled = !isPrinting) {
                    Icon(Icons.Filled.Print, contentDescription = "打印")
                }
            }
        }
    }
}
