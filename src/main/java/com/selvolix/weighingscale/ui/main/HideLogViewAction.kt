/*
 * Callback that hides the log view by setting its shared state flag to false.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class HideLogViewAction(
    private val showLogView: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLogView.value = false
    }
}
