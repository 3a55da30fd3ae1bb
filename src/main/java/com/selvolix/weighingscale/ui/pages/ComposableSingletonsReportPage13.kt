/*
 * Supplies a lazy-list item that shows a small gray "加载中..." loading message.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * At 12 sp, it is slightly smaller than the 13 sp caption used elsewhere on the page.
 */
val ComposableSingletonsReportPage13: @Composable LazyItemScope.() -> Unit = { Text("加载中...", color = PosColor.ink500, fontSize = 12.sp) }
