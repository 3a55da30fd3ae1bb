/*
 * Returns a callback that starts recognition on the view model with the given Context.
 */
package com.selvolix.weighingscale.ui.pages

/**
 * 作用：拍照识别页AI识别回调。
 * 限制：仅用于 AiRecognizePage。
 */
private fun RecognizeAction(
    viewModel: AiRecognizeViewModel,
    context: android.content.Context
): () -> Unit {
    return { viewModel.recognize(context) }
}
