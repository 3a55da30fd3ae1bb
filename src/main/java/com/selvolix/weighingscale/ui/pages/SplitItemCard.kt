/*
 * Renders one card of inputs for splitting a weighed item: weight to split, quantity, per-item
 * weight, unit price and cost, batch number and production date. Every value arrives from the
 * caller, mostly as strings, along with the live scale weight and its stability flag. Each edit is
 * forwarded to a matching callback, and the card keeps no state of its own, so the caller must
 * pass updated values back before a change shows. Every input reports focus through the single
 * shared onFieldFocus. Reading the scale and picking a date are handed off entirely to onReadScale
 * and onPickDate.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

/** Layer 1 style card for the split panel. */
@Composable
fun LazyItemScope.SplitItemCard(
    onFieldFocus: (Boolean) -> Unit,
    totalWeight: String,                 // entered "to split" weight
    onTotalWeight: (String) -> Unit,
    onReadScale: () -> Unit,             // reads scale into totalWeight
    currentWeight: Double,               // live scale weight
    weightStable: Boolean,
    splitCountText: String,              // quantity / count
    onSplitCount: (String) -> Unit,      // keypad input
    perItemWeight: String,               // editable
    onPerItemWeight: (String) -> Unit,
    unitPrice: String,
    onUnitPrice: (String) -> Unit,
    unitCost: String,
    onUnitCost: (String) -> Unit,
    batchNo: String,
    onBatchNo: (String) -> Unit,
    onPickDate: () -> Unit,
    productionDate: String
) {
    // White card that fills the available width, with all of its contents stacked in one padded
    // column.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = PosColor.white)
    ) {
        Column(Modifier.padding(10.dp)) {
            // Layer 1 header
            Box(
                Modifier.fillMaxWidth().background(PosColor.surface.copy(alpha = 0.45f))
                    .padding(horizontal = 8.dp, vertical = 7.dp)
            ) {
                Text("Item Details", color = PosColor.textPrimary,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))

            // ── Total weight (to split) + stable + Read from scale ──
            Row(verticalAlignment = Alignment.CenterVertically) {
                L1Label("Weight to split *")
                Spacer(Modifier.width(6.dp))
                // The STABLE badge appears only while weightStable is true, and nothing takes its
                // place otherwise, so the label row simply ends after the label.
                if (weightStable) {
                    Box(
                        Modifier.background(PosColor.syncGreen.copy(0.15f))
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    ) {
                        Text("STABLE", color = PosColor.syncGreen,
                            fontSize = 7.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // weight(1f) gives the weight field whatever row width the Read button leaves
                // over.
                Box(Modifier.weight(1f)) {
                    L1Field(totalWeight, onTotalWeight, suffix = "kg",
                        numeric = true, onFocusChange = onFieldFocus)
                }
                // The button only calls onReadScale, and copying the scale value into totalWeight
                // is left to the caller.
                TextButton(onClick = onReadScale) {
                    Icon(Icons.Default.MonitorWeight, null, Modifier.size(13.dp),
                        tint = PosColor.brand)
                    Spacer(Modifier.width(3.dp))
                    // Shows the live reading once it is above zero, so 1.23456 is shown as "Read:
                    // 1.235 kg", while zero or negative readings show the plain prompt.
                    Text(if (currentWeight > 0) "Read: ${"%.3f".format(currentWeight)} kg"
                    else "Read from scale", color = PosColor.brand,
                        fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The hint appears whenever the entered weight is blank, not a number, or not above
            // zero, so "", "abc" and "0" all show it and "1.5" hides it.
            if (totalWeight.toDoubleOrNull() == null || totalWeight.toDoubleOrNull()!! <= 0)
                L1Hint("Place the item on the scale and tap Read from scale")
            Spacer(Modifier.height(6.dp))

            // ── Quantity to get (keypad) + Per-item weight (editable) ──
            L1Label("Quantity to get *")
            Spacer(Modifier.height(3.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) {
                    // Quantity uses SplitKeypadField instead of L1Field, and its text and edits
                    // pass straight through splitCountText and onSplitCount.
                    SplitKeypadField(
                        value = splitCountText,
                        onValue = onSplitCount,
                        onFocus = onFieldFocus
                    )
                }
                // Both boxes carry weight(1f), so quantity and per-item weight share the row
                // equally after the 8 dp gap.
                Box(Modifier.weight(1f)) {
                    Column {
                        L1Label("Per item weight *")
                        Spacer(Modifier.height(3.dp))
                        // Per-item weight is edited on its own here, and the card does not compute
                        // it from total weight and quantity.
                        L1Field(perItemWeight, onPerItemWeight,
                            suffix = "kg", numeric = true,
                            onFocusChange = onFieldFocus)
                    }
                }
            }
            Spacer(Modifier.height(6.dp))

            // ── Price / unit + Cost / unit ──
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both columns carry identical weight and width modifiers, so the price and cost
                // fields are sized alike.
                Column(Modifier.weight(1f).width(110.dp)) {
                    L1Label("Price / unit *")
                    Spacer(Modifier.height(3.dp))
                    L1Field(unitPrice, onUnitPrice,
                        suffix = "Tsh/kg", numeric = true,
                        onFocusChange = onFieldFocus)
                }
                Column(Modifier.weight(1f).width(110.dp)) {
                    L1Label("Cost / unit")
                    Spacer(Modifier.height(3.dp))
                    L1Field(unitCost, onUnitCost,
                        suffix = "Tsh/kg", numeric = true,
                        onFocusChange = onFieldFocus)
                }
            }
            Spacer(Modifier.height(6.dp))

            // ── Batch No + calendar ──
            L1Label("Batch No")
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) {
                    // Batch number is the only field on this card with neither a unit suffix nor
                    // the numeric flag.
                    L1Field(batchNo, onBatchNo, onFocusChange = onFieldFocus)
                }
                // Tapping the icon only calls onPickDate, and the card shows whatever
                // productionDate the caller passes back.
                IconButton(onClick = onPickDate) {
                    Icon(Icons.Default.CalendarMonth, "calendar",
                        Modifier.size(18.dp), tint = PosColor.textMuted)
                }
            }
            // The date line stays hidden while productionDate is empty or whitespace-only.
            if (productionDate.isNotBlank()) {
                Text("$productionDate  tap 📅 to change", color = PosColor.slate,
                    fontSize = 9.sp, modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}
