/*
 * Draws a close icon tinted white, with the Chinese word for close as its accessibility
 * description.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.selvolix.weighingscale.ui.theme.PosColor

@Composable
internal fun AiRecognizeCloseIcon() {
    Icon(Icons.Default.Close, "关闭", tint = PosColor.white)
}
