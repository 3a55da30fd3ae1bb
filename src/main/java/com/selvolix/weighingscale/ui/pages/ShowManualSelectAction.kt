/*
 * Returns a callback that sets the manual-selection flag to true, and nothing here sets it back to
 * false.
 */
package com.selvolix.weighingscale.ui.pages

/**
 * 作用：拍照识别页手动选择回调。
 * 限制：仅用于 AiRecognizePage。
 */
private fun ShowManualSelectAction(
    showManualSelect: androidx.compose.runtime.MutableState<Boolean>
): () -> Unit {
    return { showManualSelect.value = true }
}
