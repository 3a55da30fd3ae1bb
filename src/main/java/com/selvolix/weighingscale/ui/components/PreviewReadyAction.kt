/*
 * Sets a shared flag to true when called; nothing in this class resets it.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.runtime.MutableState

private class PreviewReadyAction(
    private val previewReady: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        previewReady.value = true
    }
}
