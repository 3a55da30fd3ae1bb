/*
 * Supplies a lazy-list item caption in gray 13 sp text that contrasts this store's offline and
 * online sales for today.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * The LazyItemScope receiver means it can only be invoked inside a lazy list item block.
 */
val ComposableSingletonsReportPage11: @Composable LazyItemScope.() -> Unit = { Text("本店今日：线下（收银台） vs 线上（小程序/外卖）", color = PosColor.ink500, fontSize = 13.sp) }
