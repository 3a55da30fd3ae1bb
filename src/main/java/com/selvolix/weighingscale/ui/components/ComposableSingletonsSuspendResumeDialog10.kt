/*
 * Provides the reused label lambda for confirming a price change in the suspend/resume dialog.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Plain "confirm price change" text that takes the surrounding default text style.
 */
val ComposableSingletonsSuspendResumeDialog10: @Composable RowScope.() -> Unit =
    composableLambdaInstance(380386522, false, @Composable { _: RowScope ->
  Text(text = "确认改价")
}) as @Composable RowScope.() -> Unit
