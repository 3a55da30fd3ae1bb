/*
 * Reports a delivery-creation result: the message always appears as a short toast, and the
 * manual-add state is set to false only on success.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

class CreateDeliveryResultHandler(private val context: Context, private val showManualAdd: MutableState<Boolean>) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        if (success) showManualAdd.value = false
    }
}
