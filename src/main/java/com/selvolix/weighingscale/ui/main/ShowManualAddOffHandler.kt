/*
 * Hides the manual-add form by setting its shared state to false on every call.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class ShowManualAddOffHandler(private val showManualAdd: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showManualAdd.value = false
    }
}
