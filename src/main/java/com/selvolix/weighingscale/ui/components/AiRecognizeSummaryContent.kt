/*
 * Shows a summary card for the candidate chosen in AI recognition and prices it from the live
 * scale weight or from a quantity the user adjusts, depending on the product kind. The selected
 * candidate comes from the recognition state delegate. The quantity MutableState is shared by the
 * +/- buttons, the price, the button label and the cart call. Confirming builds a Product, has the
 * view model learn the selection, passes the item to the cart callback, notifies the view model,
 * then dismisses, in that order. The confirm label is chosen from the same weighed, stable and
 * quantity conditions that enable the button.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.service.AiRecognizeService.AiRecognizeCandidate
import com.selvolix.weighingscale.ui.main.WeightUiState
import com.selvolix.weighingscale.ui.pages.AiRecognizeState
import com.selvolix.weighingscale.ui.pages.AiRecognizeViewModel
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Holds the recognition state, the quantity state and the callbacks so that invoke can be called
 * like a composable with only the current weight. invoke reads both states on each composition.
 */
class AiRecognizeSummaryContent(
    private val stateDelegate: State<AiRecognizeState>,
    private val quantityDelegate: MutableState<Int>,
    private val onAddToCart: (Product, Double, Int) -> Unit,
    private val viewModel: AiRecognizeViewModel,
    private val branchId: String?,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(weight: WeightUiState) {
        // When no candidate is selected, invoke emits nothing, so the card appears only after a
        // pick.
        val selectedCandidate = stateDelegate.value.selectedCandidate
        if (selectedCandidate != null) {
            // Calculate price
            val isWeighed = weight.currentWeight > 0.005
            // The total is computed even before weighing, so it reads ¥0.00 until something is on
            // the scale. For example, a pricePerKg of 12.5 at 0.420 kg gives 5.25.
            val totalPrice = if (selectedCandidate.isWeightedProduct()) {
                selectedCandidate.pricePerKg * weight.currentWeight
            } else {
                // Counted items multiply the unit price by the shared quantity. For example, 3 ×
                // 4.50 gives 13.50.
                selectedCandidate.price * quantityDelegate.value
            }

            // Can add?
            var canAdd = if (selectedCandidate.isWeightedProduct()) {
                // Weighted items also need a stable reading, so an item still settling on the
                // scale cannot be added.
                isWeighed && weight.isWeightStable
            } else {
                // The quantity is checked because decrementQuantity only guards against going
                // below 1 from above. This check catches a starting value of 0 or less.
                quantityDelegate.value > 0
            }

            // Summary card for selected candidate
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PosColor.successSoft)
                    .padding(12.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "已选择：${selectedCandidate.name}",
                        color = PosColor.successDark,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // Shows the candidate's list price and unit to two decimals, alongside the
                    // name.
                    Text(
                        "¥${"%.2f".format(selectedCandidate.price)}/${selectedCandidate.unit}",
                        color = PosColor.warningDark,
                        fontSize = 13.sp
                    )
                }

                Spacer(Modifier.height(8.dp))

                if (selectedCandidate.isWeightedProduct()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows a placement prompt until the weight passes the threshold, then
                        // shows the weight to three decimals.
                        Text(
                            if (!isWeighed) "⚖️ 请放上商品称重" else "⚖️ 重量 ${"%.3f".format(weight.currentWeight)}kg",
                            color = PosColor.successDark,
                            fontSize = 14.sp,
                            modifier = Modifier.weight(1f)
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("数量", color = PosColor.ink600, fontSize = 14.sp)
                        Spacer(Modifier.weight(1f))
                        // Decreasing stops at 1, so the quantity never reaches 0 through this
                        // button.
                        OutlinedButton(
                            onClick = { decrementQuantity(quantityDelegate) },
                            modifier = Modifier.size(48.dp),
                            shape = RoundedCornerShape(6.dp),
                            contentPadding = PaddingValues(0.dp)
                        ) { Text("-") }
                        Text(
                            quantityDelegate.value.toString(),
                            color = PosColor.brand,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 16.dp)
                        )
                        // Increasing has no upper bound.
                        Button(
                            onClick = { incrementQuantity(quantityDelegate) },
                            modifier = Modifier.size(48.dp),
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = PosColor.brand),
                            contentPadding = PaddingValues(0.dp)
                        ) { Text("+") }
                    }
                }

                Spacer(Modifier.height(8.dp))

                // Total price
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(PosColor.white, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "合计金额",
                        color = PosColor.ink600,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // The total shown here repeats in the confirm label for counted items.
                    Text(
                        "¥${"%.2f".format(totalPrice)}",
                        color = PosColor.dangerDark,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(Modifier.height(12.dp))

                // Confirm button
                Button(
                    onClick = {
                        addSelectedToCart(selectedCandidate, weight, onAddToCart, viewModel, branchId, onDismiss, quantityDelegate)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canAdd,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PosColor.successDark)
                ) {
                    // The label follows the same conditions as canAdd, so a disabled button states
                    // what is still needed.
                    confirmLabel(selectedCandidate, isWeighed, weight, totalPrice, quantityDelegate)
                }
            }
        }
    }
}

private fun decrementQuantity(quantity: MutableState<Int>) {
    // At 1, a click changes nothing.
    if (quantity.value > 1) quantity.value--
}

private fun incrementQuantity(quantity: MutableState<Int>) {
    quantity.value++
}

// 加入购物车：先学习本次照片（onAddedToCart 会清掉照片），再按重量/数量加购并关闭。
private fun addSelectedToCart(
    candidate: AiRecognizeCandidate,
    weight: WeightUiState,
    onAddToCart: (Product, Double, Int) -> Unit,
    viewModel: AiRecognizeViewModel,
    branchId: String?,
    onDismiss: () -> Unit,
    quantity: MutableState<Int>,
) {
    // If productId is null, the name becomes the id. If barcode is null, an empty barcode is used.
    val product = Product(
        id = candidate.productId ?: candidate.name,
        barcode = candidate.barcode ?: "",
        name = candidate.name,
        category = candidate.categoryName,
        price = candidate.price,
        unit = candidate.unit,
        isWeighted = candidate.isWeighted,
        imageUrl = candidate.imageUrl,
    )
    // Learning runs first because onAddedToCart changes the view model's state.
    viewModel.learnSelected(branchId)
    // Both the weight and the quantity are always passed, whatever the product kind, and the
    // receiver chooses which one applies.
    onAddToCart(product, weight.currentWeight, quantity.value)
    viewModel.onAddedToCart()
    // Dismissing last means the dialog closes only after the cart and the view model have been
    // updated.
    onDismiss()
}

@Composable
private fun RowScope.confirmLabel(
    candidate: AiRecognizeCandidate,
    isWeighed: Boolean,
    weight: WeightUiState,
    totalPrice: Double,
    quantity: MutableState<Int>,
) {
    // Branch order matters. Counted items are decided first, so their label ignores the scale. For
    // weighted items, an empty scale is checked before stability. For example, a stable 0.000 kg
    // reading still shows the placement prompt, and an unstable 0.300 kg reading shows the waiting
    // text.
    val text = when {
        !candidate.isWeightedProduct() -> "加入购物车 ×${quantity.value}  ¥${"%.2f".format(totalPrice)}"
        !isWeighed -> "请放上商品"
        !weight.isWeightStable -> "等待重量稳定…"
        else -> "加入购物车  ¥${"%.2f".format(totalPrice)}"
    }
    Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
