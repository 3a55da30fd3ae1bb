/*
 * Renders the body of the product detail dialog. Weight, display weight, unit label, total amount
 * and stability are all passed in ready to show. For weighted products it shows the live weight
 * and amount; for others it shows a digits-only quantity field, and that text lives in the caller.
 * The print-label and add-to-cart buttons appear only when their flags allow. Both send
 * currentWeight, the raw weight, rather than the displayWeight shown on screen.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 商品详情弹窗内容：单价、实时重量与金额（称重商品）或数量，加入购物车、打印价签。 */
@Composable
fun ProductDetailContent(
    product: Product,
    isWeightStable: Boolean,
    showAddToCart: Boolean,
    onDismiss: () -> Unit,
    isJinUnit: Boolean,
    showCost: Boolean,
    labelPrinterEnabled: Boolean,
    quantity: String,
    onQuantityChange: (String) -> Unit,
    currentWeight: Double,
    displayWeight: Double,
    unitLabel: String,
    totalAmount: Double,
    onAddToCart: (Product, Double?, Int) -> Unit,
    onPrintLabel: (Product, Double?) -> Unit
) {
    val weighed = product.isWeightedProduct
    Column(Modifier.padding(PosSpace.xl), verticalArrangement = Arrangement.spacedBy(PosSpace.md)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(product.name, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = PosColor.ink900, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "关闭") }
        }
        if (product.barcode.isNotBlank()) Text("条码：${product.barcode}", color = PosColor.ink500)
        // The price unit is jin or kg, chosen by isJinUnit, for weighted products, and
        // product.unit otherwise. This line shows product.price, while the product card shows
        // currentPrice.
        Text("单价：¥%.2f/%s".format(product.price, if (weighed) (if (isJinUnit) "斤" else "kg") else product.unit), fontSize = 18.sp, color = PosColor.danger)
        // The cost line appears only when showCost is set.
        if (showCost) Text("成本：¥%.2f".format(product.cost), color = PosColor.ink500)
        if (weighed) {
            Text(
                "重量：%.3f %s  %s".format(displayWeight, unitLabel, if (isWeightStable) "稳定" else "不稳定"),
                fontSize = 18.sp, color = if (isWeightStable) PosColor.success else PosColor.warning
            )
            Text("金额：¥%.2f".format(totalAmount), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = PosColor.danger)
        } else {
            OutlinedTextField(
                value = quantity,
                onValueChange = { v -> onQuantityChange(v.filter { it.isDigit() }) },
                label = { Text("数量") },
                placeholder = { Text("1") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(PosSpace.md)) {
            if (labelPrinterEnabled) {
                // Printing sends currentWeight for every product, weighted or not; the caller
                // decides how to use it.
                OutlinedButton(onClick = { onPrintLabel(product, currentWeight) }, modifier = Modifier.weight(1f)) {
                    with(PrintLabelButtonContent(product)) { invoke() }
                }
            }
            if (showAddToCart) {
                Button(
                    onClick = { onAddToCart(product, if (weighed) currentWeight else null, quantity.toIntOrNull() ?: 1) },
                    enabled = !weighed || currentWeight > 0,
                    modifier = Modifier.weight(1f)
                ) { Text("加入购物车", fontSize = 16.sp) }
            }
        }
    }
}
