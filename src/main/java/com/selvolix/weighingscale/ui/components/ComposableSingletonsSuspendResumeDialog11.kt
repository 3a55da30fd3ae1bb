/*
 * Provides the reused content of a button that suspends the current order: a pause icon and a
 * label laid out in a row.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The 18dp pause icon has no content description because the following label already states the
 * action.
 */
val ComposableSingletonsSuspendResumeDialog11: @Composable RowScope.() -> Unit =
    composableLambdaInstance(749226590, false, @Composable { _: RowScope ->
  Icon(imageVector = Icons.Default.Pause, contentDescription = null, modifier =
      Modifier.size(18.dp))
  // A 4dp gap keeps the icon from touching the label.
  Spacer(modifier = Modifier.width(4.dp))
  // Label meaning "suspend current order".
  Text(text = "挂起当前单")
}) as @Composable RowScope.() -> Unit
