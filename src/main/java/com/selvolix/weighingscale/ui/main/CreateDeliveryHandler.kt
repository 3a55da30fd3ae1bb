/*
 * Forwards the ten fields of a manually entered delivery to MainViewModel.createDelivery in the
 * order they arrive, along with a callback that reports the result.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

class CreateDeliveryHandler(private val viewModel: MainViewModel, private val context: Context, private val showManualAdd: MutableState<Boolean>) : (String, String, String, String, List<Map<String, Any>>, Double, Double, Double, String, String) -> Unit {
    override fun invoke(
        source: String,
        receiverName: String,
        receiverPhone: String,
        receiverAddress: String,
        items: List<Map<String, Any>>,
        totalAmount: Double,
        deliveryFee: Double,
        packagingFee: Double,
        note: String,
        paymentMethod: String
    ) {
        // A new result handler is built on each call and shares the showManualAdd state, so a
        // successful create can hide the form.
        viewModel.createDelivery(source, receiverName, receiverPhone, receiverAddress, items, totalAmount, deliveryFee, packagingFee, note, paymentMethod, CreateDeliveryResultHandler(context, showManualAdd))
    }
}
