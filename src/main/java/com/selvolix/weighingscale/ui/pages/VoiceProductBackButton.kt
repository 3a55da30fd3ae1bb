/*
 * Supplies a back-arrow icon button that runs the given callback when clicked; the icon content is
 * shared as an internal value.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private fun voiceProductBackButton(onBack: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onBack, content = VoiceBackIconContent)
}

/** 返回箭头图标 */
internal val VoiceBackIconContent: @Composable () -> Unit = {
    androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.ArrowBack, contentDescription = "返回")
}
