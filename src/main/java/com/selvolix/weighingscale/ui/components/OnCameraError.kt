/*
 * Forwards a camera error message to the view model's onError handler unchanged.
 */
package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.ui.pages.AiRecognizeViewModel

internal class OnCameraError(
    private val viewModel: AiRecognizeViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.onError(it)
    }
}
