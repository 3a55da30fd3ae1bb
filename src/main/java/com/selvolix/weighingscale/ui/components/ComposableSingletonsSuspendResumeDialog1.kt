/*
 * Declares one top-level composable lambda for the suspend/resume dialog, created once and reused
 * across compositions.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Close icon for RowScope content slots. Its "关闭" (close) description is what accessibility
 * services read.
 */
val ComposableSingletonsSuspendResumeDialog1: @Composable RowScope.() -> Unit =
    composableLambdaInstance(-1042408248, false, @Composable { _: RowScope ->
  Icon(imageVector = Icons.Default.Close, contentDescription = "关闭")
}) as @Composable RowScope.() -> Unit
