/*
 * Sets the shared manual-select flag to true; this class never sets it back.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.runtime.MutableState

internal class ShowManualSelectAction(
    private val showManualSelect: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showManualSelect.value = true
    }
}
