/*
 * Hands each captured bitmap straight to the view model's onImageCaptured and does no processing
 * of its own.
 */
package com.selvolix.weighingscale.ui.components

import android.graphics.Bitmap

import com.selvolix.weighingscale.ui.pages.AiRecognizeViewModel

internal class OnImageCaptured(
    private val viewModel: AiRecognizeViewModel,
) : (Bitmap) -> Unit {
    override fun invoke(it: Bitmap) {
        viewModel.onImageCaptured(it)
    }
}
