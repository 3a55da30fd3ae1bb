/*
 * Supplies row content for the export-report action, built the same way as the print content: a
 * download icon, a 4 dp gap, then the label "导出报表".
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosSize

/**
 * The icon has no contentDescription, so the text label names the action for accessibility.
 * softWrap off and maxLines 1 keep the label from wrapping in a tight row.
 */
val ComposableSingletonsReportPage16: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Download, contentDescription = null, modifier = Modifier.size(PosSize.iconSm))
      Spacer(modifier = Modifier.width(4.dp))
      Text("导出报表", fontSize = 12.sp, softWrap = false, maxLines = 1) }
