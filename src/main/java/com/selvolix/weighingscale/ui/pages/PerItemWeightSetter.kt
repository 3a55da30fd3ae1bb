/*
 * Writes the text it receives into perItemWeight unchanged; ApplyTotalWeight uses it as
 * syncPerItem's setter after taking the scale reading.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class PerItemWeightSetter(
    private val perItemWeight: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        perItemWeight.value = it
    }
}
