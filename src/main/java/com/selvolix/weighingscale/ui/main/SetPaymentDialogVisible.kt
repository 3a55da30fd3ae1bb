/*
 * Boolean callback that copies its argument into the payment dialog flag, so it both opens and
 * closes the dialog.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

private class SetPaymentDialogVisible(
    private val showPaymentDialogState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        showPaymentDialogState.value = visible
    }
}
