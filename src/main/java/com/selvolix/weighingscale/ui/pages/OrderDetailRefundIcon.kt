/*
 * Holds an undo icon described as "退款" and tinted PosColor.danger. It has no size modifier, unlike
 * the 18dp version in OrderRowRefundIcon.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.selvolix.weighingscale.ui.theme.PosColor

internal object OrderDetailRefundIcon {
  val content: @Composable () -> Unit = {
    Icon(Icons.Default.Undo, "退款", tint = PosColor.danger)
  }
}
