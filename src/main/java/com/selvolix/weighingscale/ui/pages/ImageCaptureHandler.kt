/*
 * Returns a callback that stores the latest ImageCapture in shared state and clears the
 * preview-ready flag when a non-null one arrives.
 */
package com.selvolix.weighingscale.ui.pages

/**
 * 作用：拍照识别页"图像捕获对象"回调。
 * 限制：仅用于 AiRecognizePage。
 */
private fun ImageCaptureHandler(
    imageCapture: androidx.compose.runtime.MutableState<androidx.camera.core.ImageCapture?>,
    previewReady: androidx.compose.runtime.MutableState<Boolean>
): (androidx.camera.core.ImageCapture?) -> Unit {
    return { capture: androidx.camera.core.ImageCapture? ->
        imageCapture.value = capture
        if (capture != null) {
            // The flag stays false until PreviewReadyHandler's callback sets it again; a null
            // capture leaves it as it was.
            previewReady.value = false
        }
    }
}
