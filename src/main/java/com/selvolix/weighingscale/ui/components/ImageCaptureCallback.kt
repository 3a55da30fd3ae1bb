/*
 * Stores each ImageCapture it receives in shared Compose state, replacing the earlier value.
 */
package com.selvolix.weighingscale.ui.components

import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState

private class ImageCaptureCallback(
    private val imageCapture: MutableState<ImageCapture?>,
) : (ImageCapture) -> Unit {
    override fun invoke(capture: ImageCapture) {
        imageCapture.value = capture
    }
}
