/*
 * Writes each per-item weight text it receives into perItemWeight unchanged, with no filtering or
 * parsing.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class PerItemWeightFromInput(
    private val perItemWeight: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        perItemWeight.value = it
    }
}
