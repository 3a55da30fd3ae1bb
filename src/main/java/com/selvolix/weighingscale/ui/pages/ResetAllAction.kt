/*
 * Callable that bundles every piece of the splitting page's state with the view model, so that a
 * no-argument click handler can pass all of it to resetAll in one call.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.main.MainViewModel

internal class ResetAllAction(
    private val viewModel: MainViewModel,
    private val step: MutableIntState,
    private val selectedProduct: MutableState<Product?>,
    private val searchQuery: MutableState<String>,
    private val totalWeight: MutableState<String>,
    private val splitCountText: MutableState<String>,
    private val perItemWeight: MutableState<String>,
    private val unitPriceText: MutableState<String>,
    private val unitCostText: MutableState<String>,
    private val wholeCostText: MutableState<String>,
    private val parts: MutableState<List<PartInput>>,
    private val pieces: MutableState<List<SplitPiece>>,
    private val saveResult: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments go in by position and several share the MutableState<String> type, so a
        // reordering would still compile; the order must match resetAll's parameter list.
        resetAll(
            viewModel, step, selectedProduct,
            searchQuery, totalWeight, splitCountText, perItemWeight,
            unitPriceText, unitCostText, wholeCostText, parts,
            pieces, saveResult,
        )
    }
}
