/*
 * Passes the candidate fixed at construction to the view model's selectCandidate each time it is
 * called.
 */
package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.service.AiRecognizeService.AiRecognizeCandidate
import com.selvolix.weighingscale.ui.pages.AiRecognizeViewModel

internal class SelectCandidateAction(
    private val viewModel: AiRecognizeViewModel,
    private val candidate: AiRecognizeCandidate,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectCandidate(candidate)
    }
}
