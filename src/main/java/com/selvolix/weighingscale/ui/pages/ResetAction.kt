/*
 * Returns a callback that calls the view model's reset each time it runs.
 */
package com.selvolix.weighingscale.ui.pages

/**
 * 作用：拍照识别页重置回调。
 * 限制：仅用于 AiRecognizePage。
 */
private fun ResetAction(
    viewModel: AiRecognizeViewModel
): () -> Unit {
    return { viewModel.reset() }
}
