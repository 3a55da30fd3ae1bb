/*
 * Stores the chosen split mode index; ApplyTotalWeight only acts while this is 0.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableIntState

private class SplitModeChanged(
    private val splitMode: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        splitMode.intValue = i
    }
}
