/*
 * Returns a callback that marks the preview as ready by setting the shared flag to true.
 */
package com.selvolix.weighingscale.ui.pages

/**
 * 作用：拍照识别页"预览首帧到达"回调。
 * 限制：仅用于 AiRecognizePage。
 */
private fun PreviewReadyHandler(
    previewReady: androidx.compose.runtime.MutableState<Boolean>
): () -> Unit {
    return { previewReady.value = true }
}
