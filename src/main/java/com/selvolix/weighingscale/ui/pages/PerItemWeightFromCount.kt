/*
 * Writes the text it receives into perItemWeight unchanged; SplitCountChanged hands it to
 * syncPerItem as the setter.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class PerItemWeightFromCount(
    private val perItemWeight: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        perItemWeight.value = it
    }
}
