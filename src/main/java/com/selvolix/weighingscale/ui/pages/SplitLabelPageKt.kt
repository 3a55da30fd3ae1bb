/*
 * Turns Compose state holders into split-label data for a weighing-scale screen and draws its
 * three-step progress header. The read and write helpers wrap each MutableState or
 * MutableIntState, so callers pass holders rather than values. buildPieces reads them, picks
 * equal-split or per-part mode, and returns SplitPiece rows whose barcodes come from pluOf,
 * makeSplitBarcode and calcEAN13Check. resetAll writes the starting values back through the same
 * helpers and clears the view model's product search. StepIndicator composes StepDot and StepLine
 * from a single current-step number.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.main.MainViewModel
import com.selvolix.weighingscale.ui.main.updateProductSearch
import kotlin.math.roundToInt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * These accessors let callers hand over the state holder itself; reading value or intValue during
 * composition subscribes that scope to later writes.
 */
private fun readPieceCountState(state: MutableIntState) = state.intValue
private fun readSearchText(state: MutableState<String>) = state.value
fun readSelectedProduct(state: MutableState<Product?>) = state.value
fun readSplitMode(state: MutableIntState) = state.intValue
fun readTotalWeightText(state: MutableState<String>) = state.value
fun readCountText(state: MutableState<String>) = state.value
fun readPieceWeightText(state: MutableState<String>) = state.value
fun readPriceText(state: MutableState<String>) = state.value
fun readExtraText(state: MutableState<String>) = state.value
fun readTotalCostText(state: MutableState<String>) = state.value
fun readPriceMode(state: MutableIntState) = state.intValue
fun readPartInputs(state: MutableState<List<PartInput>>) = state.value
fun readNameText(state: MutableState<String>) = state.value
fun readWeightText(state: MutableState<String>) = state.value
fun readSplitPieces(state: MutableState<List<SplitPiece>>) = state.value
private fun readFirstToggle(state: MutableState<Boolean>) = state.value
fun writeFirstToggle(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun readMessageText(state: MutableState<String>) = state.value
private fun readSecondToggle(state: MutableState<Boolean>) = state.value
fun writeSecondToggle(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun readThirdToggle(state: MutableState<Boolean>) = state.value
fun writeThirdToggle(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun readErrorText(state: MutableState<String?>) = state.value
private fun readSelectedIndex(state: MutableIntState) = state.intValue
/**
 * Writers assign through the holder, so any composition that read it earlier is recomposed.
 */
fun writePieceCountState(state: MutableIntState, v: Int) { state.intValue = v }
fun writeSelectedProduct(state: MutableState<Product?>, v: Product?) { state.value = v }
fun writeSearchText(state: MutableState<String>, v: String) { state.value = v }
fun writeTotalWeightText(state: MutableState<String>, v: String) { state.value = v }
fun writeCountText(state: MutableState<String>, v: String) { state.value = v }
fun writePieceWeightText(state: MutableState<String>, v: String) { state.value = v }
fun writePriceText(state: MutableState<String>, v: String) { state.value = v }
fun writeExtraText(state: MutableState<String>, v: String) { state.value = v }
fun writeTotalCostText(state: MutableState<String>, v: String) { state.value = v }
fun writePartInputs(state: MutableState<List<PartInput>>, v: List<PartInput>) { state.value = v }
fun writeSplitPieces(state: MutableState<List<SplitPiece>>, v: List<SplitPiece>) { state.value = v }
fun writeErrorText(state: MutableState<String?>, v: String?) { state.value = v }

fun buildPieces(
    productState: MutableState<Product?>,
    modeState: MutableIntState,
    countState: MutableState<String>,
    totalWeightState: MutableState<String>,
    pieceWeightState: MutableState<String>,
    priceState: MutableState<String>,
    extraState: MutableState<String>,
    partsState: MutableState<List<PartInput>>,
    totalCostState: MutableState<String>,
    priceModeState: MutableIntState
): List<SplitPiece> {
    // Without a selected product nothing is built in either mode.
    val p = readSelectedProduct(productState) ?: return emptyList()
    val plu = pluOf(p)
    return if (readSplitMode(modeState) == 0) {
        // A blank or unparseable count falls back to 1, and values below 1 are raised to 1, so the
        // range 1..count below is never empty.
        val count = readCountText(countState).toIntOrNull()?.coerceAtLeast(1) ?: 1
        val tw = readTotalWeightText(totalWeightState).toDoubleOrNull() ?: 0.0
        // An explicit piece weight wins; otherwise total weight is divided evenly, e.g. total 3.0
        // with count 3 gives 1.0 per piece.
        val pw = readPieceWeightText(pieceWeightState).toDoubleOrNull()
            ?: (if (tw > 0 && count > 0) tw / count else 0.0)
        val price = readPriceText(priceState).toDoubleOrNull() ?: 0.0
        val extra = readExtraText(extraState).toDoubleOrNull() ?: 0.0
        // A missing or non-positive piece weight or price gives no pieces at all.
        if (pw <= 0 || price <= 0) return emptyList()
        (1..count).map { i ->
            val n = if (count == 1) "${p.name}(分割)" else "${p.name}(分割#$i/$count)"
            // Every piece in this mode has the same weight, so all of them share one barcode.
            SplitPiece(i, n, pw, price, extra, makeSplitBarcode(plu, pw))
        }
    } else {
        // Any split mode other than 0 works from listed parts; a part is kept only with positive
        // weight, positive price and a non-blank name, and numbering follows this filtered list.
        val valid = readPartInputs(partsState).filter { it.weight > 0 && it.price > 0 && it.name.isNotBlank() }
        if (valid.isEmpty()) return emptyList()
        // Without a parseable total cost, the product's cost is scaled by the kept parts' total
        // weight.
        val total = readTotalCostText(totalCostState).toDoubleOrNull() ?: (p.cost * valid.sumOf { it.weight })
        val totalWeight = valid.sumOf { it.weight }
        val sumWxP = valid.sumOf { it.weight * it.price }
        // Example: parts of 2 kg at 10 and 1 kg at 40 with total 60. By weight they get 40 and 20,
        // i.e. 20 per kg each; by weight x price (20 and 40 of 60) they get 20 and 40, i.e. 10 and
        // 40 per kg.
        valid.mapIndexed { i, item ->
            // Share of the total cost: by weight in price mode 0, otherwise by weight x price
            val alloc = if (readPriceMode(priceModeState) == 0) {
                if (totalWeight > 0) (item.weight / totalWeight) * total else 0.0
            } else {
                if (sumWxP > 0) (item.weight * item.price / sumWxP) * total else 0.0
            }
            // The allocation becomes a per-kilogram amount and goes in the same argument slot that
            // mode 0 fills from the extra field.
            val ex = if (item.weight > 0) alloc / item.weight else 0.0
            SplitPiece(i + 1, item.name.trim(), item.weight, item.price, ex, makeSplitBarcode(plu, item.weight))
        }
    }
}



/**
 * Restores the entry fields to their starting values; the count text returns to "1" to match the
 * buildPieces default, and split mode, price mode and the toggles are left as they are.
 */
fun resetAll(
    model: MainViewModel,
    pieceCountState: MutableIntState,
    productState: MutableState<Product?>,
    searchState: MutableState<String>,
    totalWeightState: MutableState<String>,
    countState: MutableState<String>,
    pieceWeightState: MutableState<String>,
    priceState: MutableState<String>,
    extraState: MutableState<String>,
    totalCostState: MutableState<String>,
    partsState: MutableState<List<PartInput>>,
    piecesState: MutableState<List<SplitPiece>>,
    errorState: MutableState<String?>
) {
    writePieceCountState(pieceCountState, 1); writeSelectedProduct(productState, null)
    writeSearchText(searchState, ""); writeTotalWeightText(totalWeightState, "")
    writeCountText(countState, "1"); writePieceWeightText(pieceWeightState, "")
    writePriceText(priceState, ""); writeExtraText(extraState, "")
    writeTotalCostText(totalCostState, ""); writePartInputs(partsState, emptyList())
    writeSplitPieces(piecesState, emptyList()); writeErrorText(errorState, null)
    // The view model's product search is reset to an empty query along with the search text.
    model.updateProductSearch("")
}



/**
 * Rounds to two decimals through an integer count of hundredths, e.g. 3.14159 becomes 314, then
 * 3.14.
 */
fun round2(v: Double) = (v * 100).roundToInt() / 100.0
/**
 * Keeps the last five digits of the barcode after dropping non-digits, e.g. "69-0123456" gives
 * "23456". With fewer than five digits, the code comes from the id's hash modulo 100000,
 * zero-padded to five.
 */
internal fun pluOf(p: Product): String {
    val d = (p.barcode ?: "").filter { it.isDigit() }
    return if (d.length >= 5) d.takeLast(5) else "%05d".format(kotlin.math.abs(p.id.hashCode()) % 100000)
}
// EAN-13 weight barcode: "25" + 5-digit PLU + weight in grams (5 digits) + check digit
private fun makeSplitBarcode(plu: String, weightKg: Double): String {
    // Weight becomes whole grams clamped to 1..99999, so 0 kg still encodes 1 g and anything past
    // five digits is capped at 99999.
    val g = (weightKg * 1000).roundToInt().coerceIn(1, 99999)
    val plu5 = plu.padStart(5, '0').takeLast(5); val w5 = "%05d".format(g)
    // Example: PLU "12345" and 0.5 kg give "251234500500", then check digit 1.
    val b12 = "25" + plu5 + w5; return b12 + calcEAN13Check(b12)
}
private fun calcEAN13Check(d12: String): String {
    // Digits at even 0-based positions weigh 1 and odd ones weigh 3; for "251234500500" the sum is
    // 59.
    var s = 0; for (i in d12.indices) { val d = d12[i].digitToInt(); s += d * (if (i % 2 == 0) 1 else 3) }
    // The outer modulo maps a sum ending in 0 to check digit 0 instead of 10; a sum of 59 gives 1.
    return ((10 - (s % 10)) % 10).toString()
}

/**
 * Fills a per-item field from a total and a count, e.g. "2.5" and "4" pass "0.625". An unparseable
 * total or count, or a total of zero or less, makes no call, and a count below 1 divides by 1.
 */
fun syncPerItem(total: String, countText: String, onSet: (String) -> Unit) {
    val t = total.toDoubleOrNull() ?: return
    val c = countText.toIntOrNull()?.coerceAtLeast(1) ?: return
    if (t > 0) onSet("%.3f".format(t / c))
}

/**
 * The callback gets true when the modified element gains focus and false when it loses it.
 */
fun Modifier.pauseScanner(onFocus: (Boolean) -> Unit) = this.onFocusChanged { onFocus(it.isFocused) }

// ====== 步骤指示器 ======

@Composable
fun StepIndicator(current: Int /* 1/2/3 */) {
    // A dot is done from its step onward and active only on it, and each connector fills once
    // current passes the step before it. With current 2, dot 1 is done, dot 2 is active, dot 3 is
    // idle and only the first line is filled; 0 leaves everything idle, and 4 marks all done with
    // none active.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        StepDot(1, "选商品", current >= 1, current == 1)
        StepLine(current > 1)
        StepDot(2, "设分割", current >= 2, current == 2)
        StepLine(current > 2)
        StepDot(3, "看标签", current >= 3, current == 3)
    }
}

@Composable
fun StepDot(n: Int, label: String, done: Boolean, active: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // RoundedCornerShape(50) is a percentage, so the 32 dp square is drawn as a circle.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(
                    when {
                        // Active is checked before done, so the current step shows successDark
                        // rather than the brand colour.
                        active -> PosColor.successDark
                        done -> PosColor.brand
                        else -> PosColor.line200
                    },
                    RoundedCornerShape(50)
                ),
            contentAlignment = Alignment.Center
        ) {
            Text("$n", color = PosColor.white, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // Label colour depends only on done, so the active step's label matches the completed
        // ones.
        Text(
            label,
            fontSize = 11.sp,
            color = if (done) PosColor.successDark else PosColor.ink500,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

@Composable
fun StepLine(done: Boolean) {
    // A 40 x 2 dp connector between dots, brand-coloured when done and line200 otherwise.
    Box(
        modifier = Modifier
            .width(40.dp)
            .height(2.dp)
            .background(if (done) PosColor.brand else PosColor.line200)
    )
}
