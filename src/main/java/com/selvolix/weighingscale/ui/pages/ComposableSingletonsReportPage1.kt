/*
 * Supplies a reusable composable that draws a one-dp horizontal divider in the theme's line200
 * color.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.ui.theme.PosColor

val ComposableSingletonsReportPage1: @Composable () -> Unit = { HorizontalDivider(thickness = 1.dp, color = PosColor.line200) }
