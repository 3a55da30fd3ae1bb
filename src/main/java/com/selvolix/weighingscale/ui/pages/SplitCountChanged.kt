/*
 * Keeps only the digits of the entered split count, then recomputes the per-item weight from the
 * stored total.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class SplitCountChanged(
    private val splitCountText: MutableState<String>,
    private val totalWeight: MutableState<String>,
    private val perItemWeight: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // For example, "1a2" becomes "12", and syncPerItem gets this filtered value rather than
        // the raw v.
        splitCountText.value = v.filter(Char::isDigit)
        syncPerItem(totalWeight.value, splitCountText.value, PerItemWeightFromCount(perItemWeight))
    }
}
