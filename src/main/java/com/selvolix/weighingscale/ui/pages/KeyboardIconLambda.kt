/*
 * Draws a 20dp keyboard toggle icon whose description and tint both follow keyboardVisible; the
 * flag is a read-only constructor value, so showing the other state needs a new instance.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Keyboard toggle icon shown in SearchAndActionBar
 */
internal class KeyboardIconLambda(
    private val keyboardVisible: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The brand color marks the visible state and ink500 the hidden one.
        Icon(
            Icons.Default.Keyboard,
            contentDescription = if (keyboardVisible) "收起键盘" else "打开键盘",
            modifier = Modifier.size(20.dp),
            tint = if (keyboardVisible) PosColor.brand else PosColor.ink500,
        )
    }
}
