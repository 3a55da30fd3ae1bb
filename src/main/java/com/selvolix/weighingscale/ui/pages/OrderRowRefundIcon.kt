/*
 * Holds an 18dp undo icon, described as "退款" for accessibility and tinted PosColor.danger, as one
 * shared lambda for a slot that takes no receiver.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.ui.theme.PosColor

internal object OrderRowRefundIcon {
  /**
   * Unlike OrderDetailRefundIcon, this icon is set to 18dp in size.
   */
  val content: @Composable () -> Unit = {
    Icon(Icons.Default.Undo, "退款", Modifier.size(18.dp), tint = PosColor.danger)
  }
}
