/*
 * Shows the current shift's details as one lazy list item: a titled report card whose rows come
 * from ShiftSessionRows, with every argument passed on unchanged.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Order
import java.text.SimpleDateFormat

@Composable
fun LazyItemScope.ShiftSessionItem(
    fmt: SimpleDateFormat,
    effectiveStart: Long,
    shiftOrders: List<Order>,
    savedMsg: MutableState<String>
) {
    RepCard("本次班次") {
        ShiftSessionRows(fmt, effectiveStart, shiftOrders, savedMsg)
    }
}
