/*
 * Holds the button label for the QR payment dialog as one reused composable lambda.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Composable lambdas shared by QrPayDialog, created once and reused.
object ComposableSingletonsQrPayDialog {
  /**
   * Bold 15sp label meaning "simulate payment received", typed as RowScope content so it fits a
   * button's content slot.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1999119183, false, @Composable { _: RowScope ->
    Text(text = "模拟到账", fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }) as @Composable RowScope.() -> Unit
}
