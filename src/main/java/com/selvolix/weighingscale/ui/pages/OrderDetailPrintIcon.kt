/*
 * Holds a print icon described as "打印小票" and tinted with the theme's primary color. No size
 * modifier is given, so it uses Icon's default size.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object OrderDetailPrintIcon {
  val content: @Composable () -> Unit = {
    Icon(Icons.Default.Print, "打印小票", tint = MaterialTheme.colorScheme.primary)
  }
}
