/*
 * Handles the cash drawer outcome: it releases the opening lock, logs the success flag and method
 * string, then dismisses the dialog on success or shows an error built from the method string on
 * failure.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

import com.selvolix.weighingscale.service.AppLogCollector

internal class SubmitResultHandler(
    private val tag: String,
    private val onDismiss: () -> Unit,
    private val opening: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>
) : Function2<Boolean, String, Unit> {
    override fun invoke(success: Boolean, method: String) {
        opening.value = false
        AppLogCollector.i(tag, "[\u5f00\u7bb1 v1.4.448] \u5f00\u94b1\u7bb1\u7ed3\u679c success=" + success + " method=" + method)
        if (success) onDismiss() else errorMsg.value = "\u5f00\u7bb1\u5931\u8d25\uff1a" + method
    }
}
