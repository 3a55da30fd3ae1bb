/*
 * Builds a callback that hands each captured bitmap to the view model's onImageCaptured.
 */
package com.selvolix.weighingscale.ui.pages

/**
 * 作用：拍照识别页"图像捕获回调"处理器。
 * 限制：仅用于 AiRecognizePage。
 */
private fun ImageCapturedHandler(
    viewModel: AiRecognizeViewModel
): (android.graphics.Bitmap) -> Unit {
    return { viewModel.onImageCaptured(it) }
}
