/*
 * Titles the dead-stock section in the danger color. The Top number comes from the given array's
 * size, so an empty array reads Top0.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.google.gson.JsonArray
import com.selvolix.weighingscale.ui.theme.PosColor

/** 滞销 section 标题（按 dead.size() 动态）。 */
@Composable
internal fun LazyItemScope.SlowMovingDeadHeader(dead: JsonArray) {
    Text("滞销商品 Top${dead.size()}（按库存货值）", color = PosColor.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
