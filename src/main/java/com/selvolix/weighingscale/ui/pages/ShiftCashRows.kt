/*
 * Lists the cash the customers paid and the total change given. A divider follows, then the
 * expected drawer cash in bold with the success colour, and last a small note to check the counted
 * cash against it.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

@Composable
fun ShiftCashRows(cashIn: Double, change: Double, shouldCash: Double) {
    RepRow("现金收款（顾客给付）", "¥${cashIn.formatMoney()}")
    // The minus sign is part of the text, so change is expected as a positive total.
    RepRow("找零合计", "-¥${change.formatMoney()}", PosColor.danger)
    HorizontalDivider(Modifier.padding(vertical = 6.dp), color = PosColor.bg100, thickness = 0.5.dp)
    // shouldCash is shown as passed in and is not worked out here from cashIn and change.
    RepRow("应有现金（钱箱）", "¥${shouldCash.formatMoney()}", PosColor.success, bold = true)
    Spacer(Modifier.height(4.dp))
    Text(
        "点钞后与「应有现金」核对；不一致时请检查是否有未录入的现金支出/零钱备用。",
        fontSize = 10.sp,
        color = PosColor.ink500
    )
}
