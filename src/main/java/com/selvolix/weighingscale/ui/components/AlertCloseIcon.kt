/*
 * Draws an 18dp close icon in the theme's ink500 colour, with the Chinese word for close as its
 * accessibility description.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.ui.theme.PosColor

@Composable
internal fun AlertCloseIcon() {
    Icon(Icons.Default.Close, "关闭", modifier = Modifier.size(18.dp), tint = PosColor.ink500)
}
