/*
 * Holds an 18dp print icon, with the content description "打印" and the theme's primary color as
 * tint, as one shared lambda for a slot that takes no receiver.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object OrderRowPrintIcon {
  /**
   * MaterialTheme is read inside the lambda, so the tint comes from the theme in effect where the
   * icon is drawn.
   */
  val content: @Composable () -> Unit = {
    Icon(Icons.Default.Print, "打印", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
  }
}
