/*
 * Titles the slow-turnover section in the warning color. The Top number comes from the given
 * array's size, so an empty array reads Top0.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.google.gson.JsonArray
import com.selvolix.weighingscale.ui.theme.PosColor

/** 周转偏慢 section 标题（按 slow.size() 动态）。 */
@Composable
internal fun LazyItemScope.SlowMovingSlowHeader(slow: JsonArray) {
    Text("周转偏慢 Top${slow.size()}", color = PosColor.warning, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
