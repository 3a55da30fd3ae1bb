/*
 * Draws the shift summary: the formatted start time, the hours since that start and the order
 * count. A note on how shifts reset follows, then the saved message, but only when one is set.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.ui.theme.PosColor
import java.text.SimpleDateFormat
import java.util.Date

@Composable
fun ShiftSessionRows(
    fmt: SimpleDateFormat,
    effectiveStart: Long,
    shiftOrders: List<Order>,
    savedMsg: MutableState<String>
) {
    RepRow("班次开始", fmt.format(Date(effectiveStart)))
    // Elapsed milliseconds divided by 3,600,000 give hours, shown to one decimal: 5,400,000 ms
    // reads 1.5. The clock is read only when this recomposes.
    RepRow("已运行", "%.1f 小时".format((System.currentTimeMillis() - effectiveStart) / 3600000.0))
    RepRow("订单数", "${shiftOrders.size} 笔")
    Spacer(Modifier.height(4.dp))
    Text(
        "班次按【当日】计算：每天 0 点自动开新班，数据不会跨日累积；需要留痕时点下方「交班并签字确认」，交班后立刻从当前时刻重新起班。",
        fontSize = 10.sp,
        color = PosColor.ink500
    )
    // Reading savedMsg.value here subscribes this composable, so setting the message elsewhere
    // redraws it. An empty string hides the message.
    if (savedMsg.value.isNotEmpty()) {
        Spacer(Modifier.height(4.dp))
        Text(savedMsg.value, fontSize = 11.sp, color = PosColor.success)
    }
}
