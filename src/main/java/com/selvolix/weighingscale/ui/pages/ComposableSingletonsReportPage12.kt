/*
 * Supplies content for a row slot showing the single label "刷新".
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

import androidx.compose.runtime.Composable

/**
 * With softWrap off and maxLines 1, the label stays on one line in a narrow row.
 */
val ComposableSingletonsReportPage12: @Composable RowScope.() -> Unit = { Text("刷新", softWrap = false, maxLines = 1) }
