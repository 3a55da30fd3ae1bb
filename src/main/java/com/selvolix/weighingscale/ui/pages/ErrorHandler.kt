/*
 * Builds a callback that forwards each error message to the view model's onError.
 */
package com.selvolix.weighingscale.ui.pages

/**
 * 作用：拍照识别页"错误回调"处理器。
 * 限制：仅用于 AiRecognizePage。
 */
private fun ErrorHandler(
    viewModel: AiRecognizeViewModel
): (String) -> Unit {
    return { viewModel.onError(it) }
}
