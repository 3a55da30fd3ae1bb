/*
 * Renders a Material 3 icon button that wraps the default back arrow.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Back button that invokes [onBack]. */
@Composable
private fun SplitLabelBackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The 返回 label is the content description for accessibility services; the click is handled
        // by the button, not the icon.
        androidx.compose.material3.Icon(Icons.Default.ArrowBack, contentDescription = "返回")
    }
}
