/*
 * Starts recognition by calling the view model's recognize with the Context fixed at construction,
 * not one supplied per call.
 */
package com.selvolix.weighingscale.ui.components

import android.content.Context

import com.selvolix.weighingscale.ui.pages.AiRecognizeViewModel

internal class RecognizeAction(
    private val viewModel: AiRecognizeViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        viewModel.recognize(context)
    }
}
