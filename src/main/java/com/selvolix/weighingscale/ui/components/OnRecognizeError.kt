/*
 * Forwards a recognition error message to the same onError handler that camera errors go to.
 */
package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.ui.pages.AiRecognizeViewModel

internal class OnRecognizeError(
    private val viewModel: AiRecognizeViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.onError(it)
    }
}
