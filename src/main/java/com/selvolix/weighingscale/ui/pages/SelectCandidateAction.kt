/*
 * Binds one candidate into a no-argument callback that passes it to the view model's
 * selectCandidate when invoked.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.service.AiRecognizeService.AiRecognizeCandidate

/**
 * 作用：候选菜品选择回调。
 * 限制：仅用于 AiRecognizePage。
 */
private fun SelectCandidateAction(
    viewModel: AiRecognizeViewModel,
    candidate: AiRecognizeCandidate
): () -> Unit {
    return { viewModel.selectCandidate(candidate) }
}
