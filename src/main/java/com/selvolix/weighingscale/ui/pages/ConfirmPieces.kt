/*
 * Turns the current product, weight, price, cost and part inputs into split pieces, and moves to
 * step 3 only if at least one piece results.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

private class ConfirmPieces(
    private val selectedProduct: MutableState<Product?>,
    private val splitMode: MutableIntState,
    private val splitCountText: MutableState<String>,
    private val totalWeight: MutableState<String>,
    private val perItemWeight: MutableState<String>,
    private val unitPriceText: MutableState<String>,
    private val unitCostText: MutableState<String>,
    private val parts: MutableState<List<PartInput>>,
    private val wholeCostText: MutableState<String>,
    private val costAllocMode: MutableIntState,
    private val pieces: MutableState<List<SplitPiece>>,
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The state holders themselves are passed in, so buildPieces reads whatever the fields
        // hold at the moment of confirmation.
        val p =
            buildPieces(
                selectedProduct,
                splitMode,
                splitCountText,
                totalWeight,
                perItemWeight,
                unitPriceText,
                unitCostText,
                parts,
                wholeCostText,
                costAllocMode,
            )
        // An empty list leaves both pieces and step unchanged, which keeps the user on the current
        // step.
        if (p.isNotEmpty()) {
            pieces.value = p
            step.intValue = 3
        }
    }
}
