/*
 * Builds one card for the array entry at index, filling its title and rows from that JSON object's
 * fields and the current day count.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import com.google.gson.JsonArray

/**
 * 单个滞销商品卡片：name 作为 RepCard title + 库存 / 货值 / 销量 / 售价 几行。
 * stock / soldQty 截断为整数（toInt）。
 */
@Composable
internal fun LazyItemScope.SlowMovingDeadItem(dead: JsonArray, days: MutableIntState, index: Int) {
    // index must lie within the array, and each key read below must be present with a suitable
    // value, or the Gson accessors throw.
    val o = dead[index].asJsonObject
    RepCard(o.get("name").asString) {
        RepRow("库存 ${o.get("stock").asDouble.toInt()} · 货值", "¥${formatMoney(o.get("stockValue").asDouble)}")
        RepRow("近${days.intValue}天销量", "${o.get("soldQty").asDouble.toInt()}")
        RepRow("售价", "¥${formatMoney(o.get("price").asDouble)}")
    }
}
