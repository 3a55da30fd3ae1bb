/*
 * Copies the scale's current reading into the total-weight field, then recomputes the per-item
 * weight from that total and the split count through syncPerItem.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.ui.main.WeightUiState

internal class ApplyTotalWeight(
    private val w: WeightUiState,
    private val splitMode: MutableIntState,
    private val totalWeight: MutableState<String>,
    private val splitCountText: MutableState<String>,
    private val perItemWeight: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A reading of zero or less, or any split mode other than 0, leaves every field unchanged.
        if (w.currentWeight > 0 && splitMode.intValue == 0) {
            totalWeight.value = "%.3f".format(w.currentWeight)
            syncPerItem(
                totalWeight.value,
                splitCountText.value,
                PerItemWeightSetter(perItemWeight),
            )
        }
    }
}
