/*
 * Renders a back-arrow icon button with 返回 as its content description; each composition builds it
 * afresh from the onBack held by the instance.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Icon button whose click calls onBack directly.
 */
internal class AiModelBackButton(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onBack, content = { Icon(Icons.Default.ArrowBack, "返回") })
    }
}
