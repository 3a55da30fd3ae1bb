/*
 * Provides a modal editor for one cart line, where quantity or weight, unit price, discount and
 * final total are typed on an on-screen keypad rather than a system keyboard. Each field is held
 * as text state. activeField decides which field the keypad writes to, and replaceNextInput makes
 * the first key after focusing overwrite that field. Two effects keep total and discount
 * consistent: changes to quantity, price or discount recompute the total, while typing into the
 * total derives the discount from it. Confirm parses the texts, falls back to the item's old
 * values where parsing fails, and hands the results to onConfirm.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.selvolix.weighingscale.data.model.CartItem
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Back and a dismiss request both call onDismiss. Confirm only calls onConfirm, so closing the
 * dialog after confirming is left to the caller.
 */
@Composable
fun EditCartItemDialog(item: CartItem, onDismiss: () -> Unit, onConfirm: (Int, Double, Double, Double, Double?) -> Unit) {
    val isWeighted = item.product.isWeightedProduct
    val clipboard = LocalClipboardManager.current
    // Weighted products edit the weight in this field; all other products edit the piece count.
    val qtyText = remember { mutableStateOf(if (isWeighted) item.weight.toString() else item.quantity.toString()) }
    val priceText = remember { mutableStateOf(String.format("%.2f", item.price)) }
    // Only rates from 0.05 to 0.999 show as a discount, so 0.85 becomes "8.5". A rate of 1.0, or
    // any rate outside that range, starts empty, which counts as no discount.
    val initialDiscount = if (item.discountRate in 0.05..0.999) String.format("%.1f", item.discountRate * 10) else ""
    // remember keeps only the first value, so later recompositions do not reset the field to a
    // newly computed initialDiscount.
    val discountText = remember { mutableStateOf(initialDiscount) }
    // This starting value is replaced at once by the first run of the total-sync effect, because
    // the qty field starts focused.
    val totalText = remember { mutableStateOf(String.format("%.2f", item.finalAmount)) }
    // Holds one of "qty", "price", "discount" or "total". The same keys are passed to EditorField
    // to mark focus and are checked by the keypad handlers and both effects.
    val activeField = remember { mutableStateOf("qty") }
    // Starts true so that the first key press replaces the prefilled value.
    val replaceNextInput = remember { mutableStateOf(true) }
    // Updated by every keypad action on the active field but not by focusing a field. Confirm
    // sends a total only while this is "total".
    val lastEditedSource = remember { mutableStateOf("qty") }
    val isJinPricing = item.product.unit == "斤" || item.product.weightUnit == "jin"
    // Empty or partial text such as "." counts as 0.0 here, so the live subtotal drops to 0 while
    // a field is cleared.
    val qtyResolved = qtyText.value.toDoubleOrNull() ?: 0.0
    val priceResolved = priceText.value.toDoubleOrNull() ?: 0.0
    // Discount is entered in tenths ("8.5" means 85%); an empty field means no discount.
    val discountRate = (discountText.value.toDoubleOrNull()?.coerceIn(0.1, 10.0) ?: 10.0) / 10.0
    // Weighted items priced per jin count twice per unit of weight.
    val subtotal = if (isWeighted) qtyResolved * priceResolved * (if (isJinPricing) 2.0 else 1.0) else qtyResolved * priceResolved

    fun markFresh() {
        replaceNextInput.value = true
    }

    // The first key after focusing a field replaces its content; later keys append up to a length limit.
    fun appendDigit(digit: String) {
        when (activeField.value) {
            "qty" -> {
                // A second "." is ignored only in append mode. In replace mode "." overwrites the
                // field, which then parses as 0.0 until a digit follows.
                if (digit == "." && !replaceNextInput.value && qtyText.value.contains('.')) return
                // Example: the field shows "2" after focusing; pressing 5 gives "5", then pressing
                // 0 gives "50". Appended text is cut to 8 characters, so a ninth key has no
                // effect.
                qtyText.value = if (replaceNextInput.value) digit else (qtyText.value + digit).take(8)
                lastEditedSource.value = "qty"
            }
            "price" -> {
                if (digit == "." && !replaceNextInput.value && priceText.value.contains('.')) return
                priceText.value = if (replaceNextInput.value) digit else (priceText.value + digit).take(8)
                lastEditedSource.value = "price"
            }
            "total" -> {
                if (digit == "." && !replaceNextInput.value && totalText.value.contains('.')) return
                totalText.value = if (replaceNextInput.value) digit else (totalText.value + digit).take(8)
                lastEditedSource.value = "total"
            }
            "discount" -> {
                if (digit == "." && !replaceNextInput.value && discountText.value.contains('.')) return
                // The discount allows only 4 characters, enough for values such as "8.55".
                discountText.value = if (replaceNextInput.value) digit else (discountText.value + digit).take(4)
                lastEditedSource.value = "discount"
            }
        }
        // Every later key in this field appends until the field is focused again.
        replaceNextInput.value = false
    }

    fun backspace() {
        // Backspace always leaves the field in append mode. On an empty field, dropLast leaves it
        // empty.
        replaceNextInput.value = false
        when (activeField.value) {
            "qty" -> qtyText.value = qtyText.value.dropLast(1)
            "price" -> priceText.value = priceText.value.dropLast(1)
            "total" -> totalText.value = totalText.value.dropLast(1)
            "discount" -> discountText.value = discountText.value.dropLast(1)
        }
        // Counting a deletion as an edit means that deleting from 成交 still makes Confirm send the
        // typed total.
        lastEditedSource.value = activeField.value
    }

    fun clearField() {
        when (activeField.value) {
            "qty" -> qtyText.value = ""
            "price" -> priceText.value = ""
            "total" -> totalText.value = ""
            "discount" -> discountText.value = ""
        }
        // The field is now empty, so appending and replacing give the same result for the next
        // key.
        replaceNextInput.value = false
        lastEditedSource.value = activeField.value
    }

    // Keep the total in sync with quantity, price and discount unless the total itself is being edited.
    LaunchedEffect(qtyText.value, priceText.value, discountText.value) {
        // Skipping while 成交 is focused stops this effect from overwriting the typed total when the
        // other effect rewrites the discount text. Example: quantity 2, price 3.50 and discount
        // "8" give 7.00 × 0.8 = "5.60".
        if (activeField.value != "total") {
            totalText.value = String.format("%.2f", subtotal * discountRate)
        }
    }
    // When the total is edited, derive the discount from it.
    LaunchedEffect(totalText.value) {
        // Runs only for edits in 成交 and needs a positive subtotal to divide by. With a zero
        // subtotal the discount text is left as it is.
        if (activeField.value == "total" && subtotal > 0.0) {
            val total = totalText.value.toDoubleOrNull() ?: 0.0
            // The discount is in tenths: a subtotal of 7.00 and a total of 5.60 give 8.0. A total
            // above the subtotal is capped at 10.0, and an empty or zero total is floored at 0.1.
            val newDiscount = (total / subtotal * 10.0).coerceIn(0.1, 10.0)
            discountText.value = String.format("%.1f", newDiscount)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = PosColor.bg50),
            elevation = CardDefaults.cardElevation(8.dp)
        ) {
            Row(Modifier.fillMaxWidth().padding(8.dp)) {
                Column(modifier = Modifier.weight(1f).padding(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                AppStrings.EditItem,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = PosColor.ink400)) {
                            Text(AppStrings.Back)
                        }
                        Spacer(Modifier.width(6.dp))
                        // Copies a one-line summary of the current field texts. The product's unit
                        // follows the quantity only for weighted items, and an empty discount is
                        // shown as "10".
                        Button(onClick = {
                            clipboard.setText(AnnotatedString("Editor | ${item.product.barcode} | ${item.product.name} | 数量: ${qtyText.value}${if (isWeighted) item.product.unit else ""} | 单价: ${priceText.value} | 折扣: ${discountText.value.ifBlank { "10" }}折 | 成交: ${totalText.value}"))
                        }, colors = ButtonDefaults.buttonColors(containerColor = PosColor.Primary)) { Text(AppStrings.Copy) }
                        Spacer(Modifier.width(6.dp))
                        // Arguments are quantity, weight, price, discount rate and total. Weighted
                        // items always send quantity 1 and the edited weight; other items send the
                        // whole-number quantity, at least 1. A quantity that is not a whole
                        // number, such as "1.5", falls back to the item's old quantity. The
                        // discount is sent as a fraction: 8.5 becomes 0.85, and an empty field
                        // becomes 1.0. Unparsable price or weight falls back to the item's old
                        // value. The total is sent only when the 成交 field itself was edited.
                        Button(onClick = { onConfirm(if (isWeighted) 1 else qtyText.value.toIntOrNull()?.coerceAtLeast(1) ?: item.quantity, if (isWeighted) qtyText.value.toDoubleOrNull()?.coerceAtLeast(0.01) ?: item.weight else item.weight, priceText.value.toDoubleOrNull()?.coerceAtLeast(0.01) ?: item.price, (discountText.value.toDoubleOrNull()?.coerceIn(0.1, 10.0) ?: 10.0) * 0.1, if (lastEditedSource.value != "total") null else totalText.value.toDoubleOrNull()?.coerceAtLeast(0.0) ?: subtotal * discountRate) }, colors = ButtonDefaults.buttonColors(containerColor = PosColor.Primary)) { Text(AppStrings.Confirm) }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.product.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Shows the subtotal times the parsed discount, not the 成交 text. After
                            // a typed total it uses the one-decimal discount: subtotal 7.00 with
                            // 5.55 typed gives "7.9", so this shows 7.00 × 0.79 = 5.53.
                            Text(AppFormatters.formatFlexibleMoney(subtotal * discountRate), color = PosColor.Primary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    Spacer(Modifier.height(7.dp))
                    // Tapping a field focuses it and re-arms replace mode. For weighted products
                    // the label and unit switch to weight.
                    EditorField(if (isWeighted) "实重" else AppStrings.Quantity, qtyText.value, "qty", activeField.value, { activeField.value = "qty"; replaceNextInput.value = true }, if (isWeighted) item.product.unit else "件")
                    Spacer(Modifier.height(7.dp))
                    // Weighted prices are per jin or per kg depending on isJinPricing, matching
                    // the doubling applied in subtotal.
                    EditorField(AppStrings.Price, priceText.value, "price", activeField.value, { activeField.value = "price"; replaceNextInput.value = true }, if (isWeighted) (if (isJinPricing) "元/斤" else "元/kg") else "元/件")
                    Spacer(Modifier.height(7.dp))
                    EditorField("折扣", discountText.value, "discount", activeField.value, { activeField.value = "discount"; replaceNextInput.value = true }, "折")
                    Spacer(Modifier.height(7.dp))
                    EditorField("成交", totalText.value, "total", activeField.value, { activeField.value = "total"; replaceNextInput.value = true }, "元")
                }

                // Fixed-width keypad. Each digit row takes an equal share of the height, and the
                // clear row takes 0.8 of one share.
                Column(modifier = Modifier.width(172.dp).fillMaxHeight()) {
                    // Rows are listed top to bottom, giving the usual 7-8-9 layout.
                    listOf(listOf("7","8","9"),listOf("4","5","6"),listOf("1","2","3")).forEach { rowKeys ->
                        Row(Modifier.fillMaxWidth().weight(1f)) {
                            rowKeys.forEach { key -> KeyButton(key, Modifier.weight(1f), PosColor.Ghost) { appendDigit(key) } }
                        }
                    }
                    Row(Modifier.fillMaxWidth().weight(1f)) {
                        KeyButton(".", Modifier.weight(1f), PosColor.Ghost) { appendDigit(".") }
                        KeyButton("0", Modifier.weight(1f), PosColor.Ghost) { appendDigit("0") }
                        // After this key, the next digit appends to whatever text remains.
                        KeyButton("⌫", Modifier.weight(1f), PosColor.dangerDark) { markFresh(); backspace() }
                    }
                    // After clearing, the next digit starts the field afresh.
                    KeyButton("清空", Modifier.fillMaxWidth().weight(0.8f), PosColor.dangerDark) { markFresh(); clearField() }
                }
            }
        }
    }
}

/**
 * Shows one field as read-only text, so input comes only from the keypad. The focused field is
 * drawn with a thicker dangerDark border, and tapping the box calls onFocus.
 */
@Composable
private fun EditorField(label: String, value:String, fieldName:String, currentFocus:String, onFocus:()->Unit, unit:String){
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, modifier = Modifier.width(54.dp), color = PosColor.ink500, fontSize = 14.sp)
        // An empty value shows the 请输入 placeholder in a lighter color; the state text itself stays
        // empty.
        Box(modifier = Modifier.weight(1f).height(40.dp).background(PosColor.white, RoundedCornerShape(6.dp)).border(if(currentFocus==fieldName)1.5f.dp else 1.dp, if(currentFocus==fieldName)PosColor.dangerDark else PosColor.line200, RoundedCornerShape(6.dp)).clickable{onFocus()}.padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart){Text(value.ifEmpty{"请输入"}, fontSize = 16.sp, color = if(value.isEmpty()) PosColor.ink400 else PosColor.ink800, fontWeight = FontWeight.Medium, textAlign = TextAlign.Start)}
        Spacer(Modifier.width(6.dp)); Text(unit, color = PosColor.ink500, fontSize = 12.sp)
    }
}
