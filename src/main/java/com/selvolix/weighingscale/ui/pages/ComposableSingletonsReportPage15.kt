package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosSize

/**
 * With contentDescription null, screen readers skip the icon and announce only the text. The icon
 * size comes from PosSize.iconSm.
 */
val ComposableSingletonsReportPage15: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Print, contentDescription = null, modifier = Modifier.size(PosSize.iconSm))
      Spacer(modifier = Modifier.width(4.dp))
      Text("日报打印", fontSize = 12.sp, softWrap = false, maxLines = 1) }
