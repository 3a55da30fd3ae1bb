/*
 * Returns the capture-button callback, which logs the tap and sets a pending flag instead of
 * taking the picture at once.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.service.AppLogCollector

/**
 * 作用：拍照识别页拍照按钮回调。
 * 限制：仅用于 AiRecognizePage。
 */
private fun PendingCaptureHandler(
    pendingCapture: androidx.compose.runtime.MutableState<Boolean>
): () -> Unit {
    return {
        AppLogCollector.i("AiRecognize", "[AI识别][导航页] v1.4.404 点击拍照，等待预览首帧")
        pendingCapture.value = true
    }
}
