/*
 * Shows a modal card for one product that turns the live scale reading into what is shown for it,
 * a weight, unit label and total amount, and passes these to ProductDetailContent. Jin items get
 * their weight and price doubled here, before anything is drawn. Entered quantity text is kept in
 * this function and changed only through the callback handed to the content.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selvolix.weighingscale.data.model.Product

@Composable
fun ProductDetailDialog(
    product: Product,
    currentWeight: Double,
    isStable: Boolean,
    labelPrinterEnabled: Boolean,
    showAddToCart: Boolean,
    showCost: Boolean = false,
    onDismiss: () -> Unit,
    onAddToCart: (Product, Double?, Int) -> Unit,
    onWeighAndPrint: (Product, Double?) -> Unit
) {
    // Kept as raw text and starts empty; remember keeps it across recompositions while the dialog
    // stays in composition.
    var quantity by remember { mutableStateOf("") }

    // 计算显示的重量和价格
    // 以斤为单位显示，1 kg = 2 斤
    val isJinUnit = product.weightUnit.lowercase() == "jin" || product.unit == "斤"
    // All readings are converted for jin items, including zero and negative readings.
    val displayWeight = if (isJinUnit) {
        currentWeight * 2.0 // kg -> 斤，1 kg = 2 斤
    } else {
        currentWeight
    }

    val displayPrice = if (isJinUnit) {
        product.price * 2.0 // 价格也翻倍
    } else {
        product.price
    }

    // Uses the raw reading with the doubled price: at 1.5 kg and price 10 on a jin item, the total
    // is 1.5 × 20 = 30. A price or reading of zero or below gives 0.0.
    val totalAmount = if (product.price > 0 && currentWeight > 0) {
        currentWeight * displayPrice
    } else {
        0.0
    }

    val unitLabel = if (isJinUnit) "斤" else "kg"

    // Both an outside tap and the content's own dismiss action call the same onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(0.9f),
            shape = RoundedCornerShape(16.dp)
        ) {
            // Both the raw reading and the converted one are passed, and the caller's
            // onWeighAndPrint is handed on as onPrintLabel.
            ProductDetailContent(
                product = product,
                isWeightStable = isStable,
                showAddToCart = showAddToCart,
                onDismiss = onDismiss,
                isJinUnit = isJinUnit,
                showCost = showCost,
                labelPrinterEnabled = labelPrinterEnabled,
                quantity = quantity,
                onQuantityChange = { quantity = it },
                currentWeight = currentWeight,
                displayWeight = displayWeight,
                unitLabel = unitLabel,
                totalAmount = totalAmount,
                onAddToCart = onAddToCart,
                onPrintLabel = onWeighAndPrint
            )
        }
    }
}
