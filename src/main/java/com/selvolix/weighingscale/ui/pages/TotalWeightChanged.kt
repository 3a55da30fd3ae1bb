/*
 * Stores the total-weight text as typed, with no filtering, then recomputes the per-item weight
 * from it and the current split count.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class TotalWeightChanged(
    private val totalWeight: MutableState<String>,
    private val splitCountText: MutableState<String>,
    private val perItemWeight: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        totalWeight.value = v
        syncPerItem(v, splitCountText.value, PerItemWeightFromTotal(perItemWeight))
    }
}
