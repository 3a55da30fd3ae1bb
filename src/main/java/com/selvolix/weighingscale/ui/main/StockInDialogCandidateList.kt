/*
 * Draws the stock-in dialog's matching products as a scrolling list of tappable rows. Each row
 * shows the name, the barcode and the stock with its unit. Tapping a row writes that product into
 * the caller-owned dialog states (selection, barcode, name query, message) and then calls the
 * search callback.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.theme.PosColor

internal class StockInDialogCandidateList(
    private val candidates: List<Product>,
    private val onSearchName: (String) -> Unit,
    private val selected: MutableState<Product?>,
    private val barcode: MutableState<String>,
    private val skipSearchOnce: MutableState<Boolean>,
    private val nameQuery: MutableState<String>,
    private val message: MutableState<String>,
) {

    @Composable
    fun ColumnScope.Content() {
        // Only the visible rows are composed, and an empty candidates list draws nothing.
        LazyColumn {
            items(candidates) { p ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Picking a candidate fills the form and ends the name search.
                            selected.value = p
                            // This copies the product's barcode exactly, so it may be blank.
                            barcode.value = p.barcode
                            // The flag is already true when nameQuery changes on the next line, so
                            // any code reading it sees it together with the new query.
                            skipSearchOnce.value = true
                            nameQuery.value = p.name
                            message.value = ""
                            // The callback gets an empty string, not the chosen name now held in
                            // nameQuery.
                            onSearchName("")
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) takes the width the icon leaves, which keeps the 20dp icon at the
                    // right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(p.name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // An empty or whitespace-only barcode shows a placeholder instead.
                        val bc = p.barcode.ifBlank { "（无）" }
                        // Stock and unit are joined with no space, so a stock of 3 with the unit
                        // "kg" shows as "3kg".
                        Text(
                            "条码 $bc · 现存 ${p.stock}${p.stockUnit}",
                            color = PosColor.ink500,
                            fontSize = 11.sp,
                        )
                    }
                    // The icon is decorative, so with a null contentDescription accessibility
                    // services skip it.
                    Icon(
                        Icons.Default.AddCircle,
                        contentDescription = null,
                        tint = PosColor.brand,
                        modifier = Modifier.size(20.dp),
                    )
                }
                // A divider follows every row, including the last.
                HorizontalDivider(thickness = 0.5.dp, color = PosColor.line200)
            }
        }
    }
}
