/*
 * Shows the manual-add form by setting its shared state to true on every call.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class ShowManualAddOnHandler(private val showManualAdd: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showManualAdd.value = true
    }
}
