/*
 * Returns a callback that opens a content picker through the launcher, restricted to image MIME
 * types.
 */
package com.selvolix.weighingscale.ui.pages

/**
 * 作用：拍照识别页相册选择回调。
 * 限制：仅用于 AiRecognizePage。
 */
private fun PickImageAction(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>
): () -> Unit {
    return {
        launcher.launch("image/*")
    }
}
