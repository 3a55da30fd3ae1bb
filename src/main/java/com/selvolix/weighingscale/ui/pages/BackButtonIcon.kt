/*
 * Wraps the default back-arrow icon in an icon button that invokes the supplied callback on each
 * tap.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 作用：返回按钮及其图标。
 * 限制：仅用于 AiRecognizePage。
 */
@Composable
private fun BackButtonIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The content description gives screen readers a spoken label for the arrow.
        Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.ArrowBack,
            contentDescription = "返回"
        )
    }
}
